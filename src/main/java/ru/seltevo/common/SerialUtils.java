/*
 * Computes a 64-bit hash of a class's name and its declared fields, for use as a serial version
 * value. The name and the field entries, sorted by field name, are written to a byte stream; that
 * stream is hashed with SHA, and the first eight digest bytes form the result. typeSignature
 * supplies each field's type descriptor.
 */
package ru.seltevo.common;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

public class SerialUtils {

    /**
     * computes a serial version UID from the class name and its declared fields; returns 0 for non-serializable and
     * proxy classes
     */
    public static long generateSerialVersionUID(Class<?> clz) {
	// Classes that do not implement Serializable, and proxy classes, give 0.
	if (!Serializable.class.isAssignableFrom(clz) || Proxy.isProxyClass(clz))
	    return 0L;
	try {
	    ByteArrayOutputStream bout = new ByteArrayOutputStream();
	    DataOutputStream dout = new DataOutputStream(bout);
	    dout.writeUTF(clz.getName());
	    Field[] fields = clz.getDeclaredFields();
	    FieldSignature[] fSigs = new FieldSignature[fields.length];
	    for (int i = 0; i < fields.length; i++)
		fSigs[i] = new FieldSignature(fields[i]);
	    Arrays.sort(fSigs, new Comparator<FieldSignature>() {
		@Override
		public int compare(FieldSignature o1, FieldSignature o2) {
		    return o1.name.compareTo(o2.name);
		}
	    });

	    for (int i = 0; i < fSigs.length; i++) {
		FieldSignature sig = fSigs[i];
		int mods = sig.member.getModifiers() & (Modifier.PUBLIC | Modifier.PRIVATE | Modifier.PROTECTED
			| Modifier.STATIC | Modifier.FINAL | Modifier.VOLATILE | Modifier.TRANSIENT);
		// A field is skipped only when it is private and also static or transient; every other
		// declared field adds its name, its masked modifiers and its type descriptor.
		if (((mods & Modifier.PRIVATE) == 0) || ((mods & (Modifier.STATIC | Modifier.TRANSIENT)) == 0)) {
		    dout.writeUTF(sig.name);
		    dout.writeInt(mods);
		    dout.writeUTF(sig.typeSignature);
		}
	    }
	    dout.flush();
	    MessageDigest md = MessageDigest.getInstance("SHA");
	    byte[] hashBytes = md.digest(bout.toByteArray());
	    long hash = 0;
	    // Digest byte 0 ends in the lowest eight bits and byte 7 in the highest, because the loop
	    // runs from index 7 down while shifting left.
	    for (int i = Math.min(hashBytes.length, 8) - 1; i >= 0; i--)
		hash = (hash << 8) | (hashBytes[i] & 0xFF);
	    return hash;
	} catch (IOException ex) {
	    // Stream errors become InternalError; a missing SHA algorithm becomes SecurityException
	    // with the same message.
	    throw new InternalError();
	} catch (NoSuchAlgorithmException ex) {
	    throw new SecurityException(ex.getMessage());
	}
    }

    /**
     * Pairs a field with its name, which is the sort key, and its type descriptor.
     */
    private static class FieldSignature {
	public final Member member;
	public final String name;
	public final String typeSignature;

	public FieldSignature(Field f) {
	    this.member = f;
	    this.name = f.getName();
	    this.typeSignature = typeSignature(f.getType());
	}
    }

    /**
     * Writes one '[' per array dimension, then a letter for a primitive, or for a class L, the
     * name with dots replaced by slashes, and ';'. For example, int[][] gives "[[I" and String
     * gives "Ljava/lang/String;".
     */
    static String typeSignature(Class c) {
	StringBuilder buf = new StringBuilder();
	for (; c.isArray(); c = c.getComponentType())
	    buf.append('[');
	if (c.isPrimitive()) {
	    if (c == Integer.TYPE)
		buf.append('I');
	    else if (c == Byte.TYPE)
		buf.append('B');
	    else if (c == Long.TYPE)
		buf.append('J');
	    else if (c == Float.TYPE)
		buf.append('F');
	    else if (c == Double.TYPE)
		buf.append('D');
	    else if (c == Short.TYPE)
		buf.append('S');
	    else if (c == Character.TYPE)
		buf.append('C');
	    else if (c == Boolean.TYPE)
		buf.append('Z');
	    else if (c == Void.TYPE)
		buf.append('V');
	    else
		throw new InternalError();
	} else {
	    buf.append('L' + c.getName().replace('.', '/') + ';');
	}
	return buf.toString();
    }

}
