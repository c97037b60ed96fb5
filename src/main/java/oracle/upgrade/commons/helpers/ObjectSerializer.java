package oracle.upgrade.commons.helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * Contains utilities for objects serialization and recovery.
 */
public class ObjectSerializer {
    /**
     * Getting a new instance of the language
     */
    private static final Language lang = Language.getInstance();

    /**
     * Basic constructor
     */
    private ObjectSerializer() {
    }

    /**
     * Overloaded method to serialize an object into a path
     *
     * @param o is the object to be serialized
     * @param path output file where to write the object
     * @throws IOException if an error occurs
     */
    public static void serialize(Object o, String path, UpgLogger logger) throws IOException {
        File file = new File(path);
        if (!file.exists() && !file.createNewFile()) {
            logger.warn(lang.entxt("OS_M1", file.getAbsolutePath()), lang.txt("OS_M1", file.getAbsolutePath()));
            throw new IllegalStateException(lang.txt("OS_M2", file.getAbsolutePath()));
        }
        logger.debug("Serializing object to " + file.getAbsolutePath());
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
            oos.writeObject(o);
        }
        logger.debug("Object serialization successful to " + file.getAbsolutePath());
    }

    /**
     * Overloaded method to deserialize an object from a path
     *
     * @param path input file from where to read the object
     * @throws IOException if an error occurs
     */
    public static Object deserialize(String path, UpgLogger logger) throws IOException {
        File file = new File(path);
        if (!(file.exists() && file.isFile())) {
            logger.error(lang.entxt("OS_M3", file.getAbsolutePath()), lang.txt("OS_M3", file.getAbsolutePath()));
            throw new IllegalStateException(lang.txt("OS_M3", file.getAbsolutePath()));
        }
        if (file.length() == 0) {
            logger.error(lang.entxt("OS_M5", file.getAbsolutePath()), lang.txt("OS_M5", file.getAbsolutePath()));
            throw new IllegalStateException(lang.txt("OS_M5", file.getAbsolutePath()));
        }
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            return ois.readObject();
        } catch (ClassNotFoundException e) {
            logger.error(lang.entxt("OS_M6", file.getAbsolutePath()), e, lang.txt("OS_M6", file.getAbsolutePath()));
            throw new IOException(lang.txt("OS_M6", file.getAbsolutePath()));
        }
    }

    /**
     * Overloaded method to serialize an object into a byte array
     *
     * @param o is the object to be serialized
     * @throws IOException if an error occurs
     */
    public static byte[] serialize(Object o) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutput out = new ObjectOutputStream(bos)) {
            out.writeObject(o);
            out.flush();
            return bos.toByteArray();
        }
    }

    /**
     * Overloaded method to deserialize an object from a byte array
     *
     * @param bytes the serialized object
     * @throws IOException if an error occurs
     * @throws ClassNotFoundException if the class of the object can't be found
     */
    public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes); ObjectInput in = new ObjectInputStream(bis)) {
            return in.readObject();
        }
    }

}
