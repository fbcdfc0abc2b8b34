/*
 * Part of the stand-in for the JVM heapdump writers (com.ibm.jvm.heapdump), which no registry serves:
 * a small working replacement of the portable (binary) heapdump writer.
 */
package com.ibm.jvm.heapdump.portableheapdump;

import com.ibm.jvm.heapdump.HeapDumpFormatter;
import com.ibm.jvm.heapdump.ReferenceIterator;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Writes a portable heapdump, big-endian; a word is a long when addresses are 64-bit, else an int.
 * Header: UTF "portable heap dump", int flags (1 = 64-bit), byte 1, byte 4 + UTF version, byte 2
 * (end of header), byte 2 (start of body). Records, each a tag byte then:
 * 6 class: word address, word superclass, int size, int instance size, int hash, UTF name, refs;
 * 4 object: word address, word class, int size, int hash, UTF class name, refs;
 * 8 object array: word address, word class, word element class, int size, int count, int hash,
 * UTF class name, UTF element class name, refs;
 * 7 primitive array: word address, word class, byte type, int size, int count, int hash.
 * refs = int count + one word each. Trailer: byte 3, then int classes, objects, object arrays,
 * primitive arrays, references and null references.
 */
public class PortableHeapDumpFormatter extends HeapDumpFormatter {
	private DataOutputStream out;
	private boolean is64Bit;

	public PortableHeapDumpFormatter(DataOutputStream out, String version, boolean is64Bit) throws IOException {
		this.out = out;
		this.is64Bit = is64Bit;
		out.writeUTF("portable heap dump");
		out.writeInt(is64Bit ? 1 : 0);
		out.writeByte(1);
		out.writeByte(4);
		out.writeUTF(version);
		out.writeByte(2);
		out.writeByte(2);
	}

	public void addClass(long address, String name, long superClassAddress, int size, int instanceSize, int hashCode, ReferenceIterator references) throws IOException {
		classes++;
		start(6, address, superClassAddress);
		out.writeInt(size);
		out.writeInt(instanceSize);
		out.writeInt(hashCode);
		out.writeUTF(name);
		writeReferences(references);
	}

	public void addObject(long address, long classAddress, String className, int size, int hashCode, ReferenceIterator references) throws IOException {
		objects++;
		start(4, address, classAddress);
		out.writeInt(size);
		out.writeInt(hashCode);
		out.writeUTF(className);
		writeReferences(references);
	}

	public void addObjectArray(long address, long arrayClassAddress, String arrayClassName, long elementClassAddress, String elementClassName, int size, int numberOfElements, int hashCode, ReferenceIterator references) throws IOException {
		objectArrays++;
		start(8, address, arrayClassAddress);
		word(elementClassAddress);
		out.writeInt(size);
		out.writeInt(numberOfElements);
		out.writeInt(hashCode);
		out.writeUTF(arrayClassName);
		out.writeUTF(elementClassName);
		writeReferences(references);
	}

	public void addPrimitiveArray(long address, long arrayClassAddress, int type, int size, int hashCode, int numberOfElements) throws IOException {
		primitiveArrays++;
		start(7, address, arrayClassAddress);
		out.writeByte(type);
		out.writeInt(size);
		out.writeInt(numberOfElements);
		out.writeInt(hashCode);
	}

	public void close() throws IOException {
		out.writeByte(3);
		int[] totals = {classes, objects, objectArrays, primitiveArrays, references, nullReferences};
		for (int i = 0; i < totals.length; i++) {
			out.writeInt(totals[i]);
		}
		out.flush();
		out.close();
	}

	private void start(int tag, long address, long classAddress) throws IOException {
		out.writeByte(tag);
		word(address);
		word(classAddress);
	}

	private void writeReferences(ReferenceIterator iterator) throws IOException {
		Vector refs = readReferences(iterator);
		out.writeInt(refs.size());
		for (int i = 0; i < refs.size(); i++) {
			word(((Long) refs.get(i)).longValue());
		}
	}

	private void word(long value) throws IOException {
		if (is64Bit) {
			out.writeLong(value);
		} else {
			out.writeInt((int) value);
		}
	}
}
