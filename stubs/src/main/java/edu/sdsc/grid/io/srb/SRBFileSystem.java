/*
 * Stand-in for SRB's Java client: a connection to the stand-in SRBServer.
 * Requests and answers travel as Java objects over the socket.
 */
package edu.sdsc.grid.io.srb;

import edu.sdsc.grid.io.MetaDataCondition;
import edu.sdsc.grid.io.MetaDataRecordList;
import edu.sdsc.grid.io.MetaDataSelect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;

public class SRBFileSystem {
	private final Commands commands;

	/**
	 * Only opens the socket and sends no sign-in, whereas the library's SRBFileSystem
	 * authenticates the account's user with the server before use.
	 */
	public SRBFileSystem(SRBAccount account) throws IOException {
		commands = new Commands(account.host, account.port);
	}

	public MetaDataRecordList[] query(MetaDataCondition[] conditions, MetaDataSelect[] selects, int max)
			throws IOException {
		String[] fields = new String[selects.length];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = selects[i].getField();
		}
		@SuppressWarnings("unchecked")
		List<List<String>> rows = (List<List<String>>) call("query", conditions, fields);
		return MetaDataRecordList.page(fields, rows, 0, max);
	}

	public MetaDataRecordList[] query(MetaDataCondition[] conditions, MetaDataSelect[] selects)
			throws IOException {
		return query(conditions, selects, Integer.MAX_VALUE);
	}

	public void close() throws IOException {
		commands.connection.close();
	}

	Object call(Object... request) throws IOException {
		return commands.call(request);
	}

	/* The socket and its streams, under the names ConnectionPool reaches by reflection. */
	static class Commands {
		private final Socket connection;
		private final ObjectInputStream in;
		private final ObjectOutputStream out;

		Commands(String host, int port) throws IOException {
			connection = new Socket(host, port);
			connection.setTcpNoDelay(true);
			out = new ObjectOutputStream(connection.getOutputStream());
			out.flush();
			in = new ObjectInputStream(connection.getInputStream());
		}

		synchronized Object call(Object[] request) throws IOException {
			out.writeObject(request);
			out.reset();
			out.flush();
			Object answer;
			try {
				answer = in.readObject();
			} catch (ClassNotFoundException ex) {
				throw new IOException(ex);
			}
			if (answer instanceof IOException) {
				throw (IOException) answer;
			}
			return answer;
		}
	}
}
