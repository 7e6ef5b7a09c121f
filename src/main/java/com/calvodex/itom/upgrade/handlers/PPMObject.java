/*
 * A message passed between probe and server during an upgrade: an id naming the request or answer,
 * a file name and a byte payload. serializeObject turns one object into Java-serialized bytes, and
 * deSerializeObject reads it back through ITOMObjectInputStream, which is given the classes the
 * payload may contain.
 */
package com.calvodex.itom.upgrade.handlers;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PPMObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String fileName;
    private byte[] data;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public static byte[] serializeObject(PPMObject ppmObject) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, which flushes its buffered output so the
        // returned bytes hold the whole object.
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(ppmObject);
        }
        return bos.toByteArray();
    }

    public static PPMObject deSerializeObject(InputStream in) throws IOException, ClassNotFoundException {
        ITOMObjectInputStream ois = new ITOMObjectInputStream(in);
        // Names PPMObject and byte[] as the classes to accept. The String file name needs no entry
        // because Java serialization writes strings without a class descriptor.
        ois.setClassName(new String[]{PPMObject.class.getName(), byte[].class.getName()});
        // If the stream holds another accepted type, such as a bare byte[], the cast throws
        // ClassCastException.
        return (PPMObject) ois.readObject();
    }
}
