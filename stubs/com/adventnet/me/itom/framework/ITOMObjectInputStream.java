// Stand-in for the central server's framework class ITOMObjectInputStream.
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

public class ITOMObjectInputStream extends ObjectInputStream {
    private String[] classNames = new String[0];

    public ITOMObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    //Names the classes that may be read; their superclasses may be read too
    public void setClassName(String[] classNames) {
        this.classNames = classNames;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        for (String className : classNames) {
            for (Class<?> allowed = Class.forName(className); allowed != null; allowed = allowed.getSuperclass()) {
                if (allowed.getName().equals(desc.getName())) {
                    return super.resolveClass(desc);
                }
            }
        }
        throw new InvalidClassException(desc.getName(), "Class not allowed to be read");
    }
}
