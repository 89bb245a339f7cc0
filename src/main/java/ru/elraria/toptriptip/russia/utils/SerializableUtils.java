package ru.elraria.toptriptip.russia.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps Serializable objects in files, such as the settings in settings.dat.
 */
public class SerializableUtils {

    /**
     * Made from the class name alone, so it stays the same across runs and builds, and a file
     * written by an older build still restores.
     */
    public static long generateSerialVersionUID(Class<?> clazz) {
        long hash = 1125899906842597L;
        for (char c : clazz.getName().toCharArray()) {
            hash = 31 * hash + c;
        }
        return hash;
    }

    /**
     * Reads the object kept in file. When the file is missing or cannot be read as that class, a
     * new instance made by the class's no-argument constructor is returned instead.
     */
    public static <T extends Serializable> T restore(File file, Class<T> clazz) {
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return clazz.cast(in.readObject());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            return clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the whole object to file, replacing what it held. Failures are only printed.
     */
    public static void commit(File file, Serializable object) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
