/*
 * Checks that URITreeNode keeps exactly one shared node per URI: create encodes spaces, a fragment
 * node hangs under the URI without its fragment, children are found by their relative suffix, and
 * getNodeFromUri returns null for a URI that was never created. It also checks that creating
 * children from several threads at once loses none of them, and that a serialized node reads back
 * as the same instance.
 */
package com.briberia.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class URITreeNodeTest {

	@Test
	public void oneNodePerUriWithParentAndChildLinks() {
		URINode node = URITreeNode.create("kx://frame1/layouts/main#head 1");
		// The space in the fragment is stored as %20.
		assertEquals("kx://frame1/layouts/main#head%201", node.getURIString());
		// Creating from an already encoded URI object gives the node that was created from the raw
		// string.
		assertSame(node, URITreeNode.create(URI.create("kx://frame1/layouts/main#head%201")));
		assertSame(node, URITreeNode.getNodeFromUri("kx://frame1/layouts/main#head%201"));

		URITreeNode main = (URITreeNode) node.getParent();
		assertEquals("kx://frame1/layouts/main", main.getURIString());
		assertTrue(main.isNodeChild((URITreeNode) node));
		// The child key is the fragment including its "#", in encoded form.
		assertSame(node, main.getChild("#head%201"));

		URINode child = main.createChild("/sub part");
		assertEquals("kx://frame1/layouts/main/sub%20part", child.toString());
		assertSame(child, URITreeNode.getNodeFromUri("kx://frame1/layouts/main/sub%20part"));
		// Looking up a URI doesn't create a node, so an unknown URI gives null.
		assertNull(URITreeNode.getNodeFromUri("kx://frame1/layouts/other"));
	}

	@Test
	public void concurrentCreatesUnderOneNodeKeepEveryChild() throws Exception {
		// Each round uses a new base URI, so nodes created in an earlier round can't satisfy a
		// later one.
		for (int round = 0; round < 20; round++) {
			final String base = "kx://race" + round + "/";
			// The latch releases all eight threads at once, so their creates under the same parent
			// overlap.
			final CountDownLatch start = new CountDownLatch(1);
			Thread[] threads = new Thread[8];
			for (int t = 0; t < threads.length; t++) {
				final int first = t;
				threads[t] = new Thread() {
					public void run() {
						try {
							start.await();
						} catch (InterruptedException e) {
							return;
						}
						// Thread t creates the values that leave t when divided by 8, for example
						// 3, 11, …, 395, so the eight threads create each of 0 to 399 exactly
						// once.
						for (int i = first; i < 400; i += 8) {
							URITreeNode.create(base + i);
						}
					}
				};
				threads[t].start();
			}
			start.countDown();
			for (Thread thread : threads) {
				thread.join();
			}
			for (int i = 0; i < 400; i++) {
				assertNotNull(base + i, URITreeNode.getNodeFromUri(base + i));
			}
		}
	}

	@Test
	public void serializationReadsBackToTheSharedNode() throws Exception {
		URINode node = URITreeNode.create("kx://frame2/alarms/7");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(node);
		out.close();
		Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// Deserializing gives back the existing shared node and not a second copy.
		assertSame(node, read);
	}
}
