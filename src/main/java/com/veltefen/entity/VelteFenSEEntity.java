/*
 * Holds the server address, read from system properties when an instance is created, and the CA
 * certificate bytes, read once when the class loads.
 */
package com.veltefen.entity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * eID服务器的地址与CA根证书。地址取自系统属性 veltefen.se.ip / veltefen.se.port（默认本机），
 * 根证书为随库发布的 cacert.der。
 */
public class VelteFenSEEntity {
	/**
	 * A missing or unreadable resource throws IllegalStateException from the static initializer,
	 * so loading the class fails with ExceptionInInitializerError.
	 */
	public static final byte[] CACERT = readResource("cacert.der");

	private final String ip = System.getProperty("veltefen.se.ip", "127.0.0.1");
	/**
	 * Integer.getInteger falls back to the default when the property is absent or not a number.
	 */
	private final int port = Integer.getInteger("veltefen.se.port", 8443);

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	private static byte[] readResource(String name) {
		// The name is relative, so the file is looked up beside this class in the
		// com/veltefen/entity package.
		try (InputStream in = VelteFenSEEntity.class.getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException("missing " + name);
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
