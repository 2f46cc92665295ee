/*
 * Stand-in for an SRB server and its MCAT catalog, answering SRBFileSystem on
 * the loopback address only. The logical path /a/b is the file or folder
 * VAULT_FOLDER/a/b; the checksums and resources registered through it are kept
 * in memory, a file put into the vault by other means is on the first resource.
 *
 * java -cp stubs/target/srb-stand-in-1.0.jar edu.sdsc.grid.io.srb.SRBServer PORT VAULT_FOLDER RESOURCE...
 */
package edu.sdsc.grid.io.srb;

import edu.sdsc.grid.io.MetaDataCondition;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SRBServer implements Runnable {
	private final ServerSocket serverSocket;
	private final File vault;
	private final List<String> resources;
	private Thread acceptThread;
	private final Map<String, String> checksums = new ConcurrentHashMap<String, String>();
	private final Map<String, String> fileResources = new ConcurrentHashMap<String, String>();

	/** Port 0 takes a free port. */
	public SRBServer(int port, File vault, String... resources) throws IOException {
		if (resources.length == 0) {
			throw new IllegalArgumentException("At least one resource is needed");
		}
		vault.mkdirs();
		this.vault = vault;
		this.resources = Arrays.asList(resources);
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Usage: SRBServer PORT VAULT_FOLDER RESOURCE...");
			System.exit(2);
		}
		SRBServer server = new SRBServer(Integer.parseInt(args[0]), new File(args[1]),
				Arrays.copyOfRange(args, 2, args.length));
		System.out.println("SRB stand-in serving " + args[1] + " on "
				+ InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
		server.run();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void start() {
		acceptThread = new Thread(this, "SRBServer");
		acceptThread.setDaemon(true);
		acceptThread.start();
	}

	/** Returns once the port takes no more connections: the socket is only let go when accept() ends. */
	public void stop() throws IOException {
		serverSocket.close();
		try {
			acceptThread.join();
		} catch (InterruptedException ex) {
			throw new InterruptedIOException();
		}
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(socket);
					}
				});
				t.setDaemon(true);
				t.start();
			} catch (IOException ex) {
				// the server socket was closed
			}
		}
	}

	/**
	 * Takes requests at once with no sign-in exchange, unlike an SRB server, which authenticates a
	 * client before serving it.
	 */
	private void serve(Socket socket) {
		try {
			socket.setTcpNoDelay(true);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				Object[] request = (Object[]) in.readObject();
				Object answer;
				try {
					answer = answer(request);
				} catch (IOException ex) {
					answer = ex;
				}
				out.writeObject(answer);
				out.reset();
				out.flush();
			}
		} catch (Exception ex) {
			// the client has gone
		} finally {
			try {
				socket.close();
			} catch (IOException ex) {
				// already closed
			}
		}
	}

	/**
	 * Serves only query, isDirectory, checksum and copy, whereas an SRB server also creates,
	 * reads, writes, renames and deletes. Any other request comes back as an IOException.
	 */
	private Object answer(Object[] request) throws IOException {
		String op = (String) request[0];
		if (op.equals("query")) {
			return query((MetaDataCondition[]) request[1], (String[]) request[2]);
		}
		String path = logical((String) request[1]);
		File file = new File(vault, path);
		if (op.equals("isDirectory")) {
			return file.isDirectory();
		}
		if (!file.isFile()) {
			throw new IOException("No such file: " + path);
		}
		if (op.equals("checksum")) {
			if ((Boolean) request[2] || !checksums.containsKey(path)) {
				checksums.put(path, md5(file));
			}
			return checksums.get(path);
		}
		if (op.equals("copy")) {
			String destination = logical((String) request[2]);
			String resource = (String) request[3];
			if (resource == null || resource.equals("null")) {
				resource = resources.get(0);
			}
			if (!resources.contains(resource)) {
				throw new IOException("Unknown resource: " + resource);
			}
			File copy = new File(vault, destination);
			copy.getParentFile().mkdirs();
			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			checksums.remove(destination);
			fileResources.put(destination, resource);
			return null;
		}
		throw new IOException("Unknown request: " + op);
	}

	/* The distinct values of fields over the catalog rows that hold every field named and meet the conditions. */
	private ArrayList<List<String>> query(MetaDataCondition[] conditions, String[] fields) throws IOException {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (String resource : resources) {
			rows.add(row("Resource Name", resource));
		}
		catalog(vault, "", rows);
		Set<List<String>> found = new LinkedHashSet<List<String>>();
		rows:
		for (Map<String, String> row : rows) {
			for (MetaDataCondition condition : conditions) {
				String value = row.get(condition.getField());
				if (value == null || !condition.matches(value)) {
					continue rows;
				}
			}
			String[] values = new String[fields.length];
			for (int i = 0; i < fields.length; i++) {
				values[i] = row.get(fields[i]);
				if (values[i] == null) {
					continue rows;
				}
			}
			found.add(Arrays.asList(values));
		}
		return new ArrayList<List<String>>(found);
	}

	/**
	 * Rebuilds the catalog on every query by walking the vault, whereas SRB keeps its MCAT catalog
	 * in a database.
	 */
	private void catalog(File folder, String path, List<Map<String, String>> rows) {
		File[] children = folder.listFiles();
		Arrays.sort(children);
		for (File child : children) {
			String childPath = path + "/" + child.getName();
			if (child.isDirectory()) {
				rows.add(row("directory name", childPath, "parent directory name", path));
				catalog(child, childPath, rows);
			} else {
				String checksum = checksums.get(childPath);
				String resource = fileResources.get(childPath);
				rows.add(row("file name", child.getName(), "directory name", path,
						"file size", String.valueOf(child.length()),
						"File Checksum", checksum == null ? "" : checksum,
						"PATH_NAME", child.getPath(),
						"Resource Name", resource == null ? resources.get(0) : resource));
			}
		}
	}

	private static Map<String, String> row(String... fieldsAndValues) {
		Map<String, String> row = new HashMap<String, String>();
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			row.put(fieldsAndValues[i], fieldsAndValues[i + 1]);
		}
		return row;
	}

	/* "/a//b/" and "/a/b" name the same file. */
	private static String logical(String path) {
		return ("/" + path).replaceAll("/+", "/").replaceAll("(.)/$", "$1");
	}

	private static String md5(File file) throws IOException {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException ex) {
			throw new IOException(ex);
		}
	}
}
