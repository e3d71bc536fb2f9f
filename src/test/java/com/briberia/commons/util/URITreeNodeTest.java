package com.briberia.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;

import org.junit.Test;

public class URITreeNodeTest {

	@Test
	public void oneNodePerUriWithParentAndChildLinks() {
		URINode node = URITreeNode.create("kx://frame1/layouts/main#head 1");
		assertEquals("kx://frame1/layouts/main#head%201", node.getURIString());
		assertSame(node, URITreeNode.create(URI.create("kx://frame1/layouts/main#head%201")));
		assertSame(node, URITreeNode.getNodeFromUri("kx://frame1/layouts/main#head%201"));

		URITreeNode main = (URITreeNode) node.getParent();
		assertEquals("kx://frame1/layouts/main", main.getURIString());
		assertTrue(main.isNodeChild((URITreeNode) node));
		assertSame(node, main.getChild("#head%201"));

		URINode child = main.createChild("/sub part");
		assertEquals("kx://frame1/layouts/main/sub%20part", child.toString());
		assertSame(child, URITreeNode.getNodeFromUri("kx://frame1/layouts/main/sub%20part"));
		assertNull(URITreeNode.getNodeFromUri("kx://frame1/layouts/other"));
	}

	@Test
	public void serializationReadsBackToTheSharedNode() throws Exception {
		URINode node = URITreeNode.create("kx://frame2/alarms/7");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(node);
		out.close();
		Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertSame(node, read);
	}
}
