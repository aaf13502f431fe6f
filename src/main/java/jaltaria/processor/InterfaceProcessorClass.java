/*
 * Client side of a byte-oriented request/reply protocol over TCP. Each command method sends a
 * one-byte command code (1 to 47) and an optional payload, then blocks for a one-byte status: 0
 * for commands that return no data, 1 for those that do. Payloads are either bare big-endian ints
 * or a 4-byte big-endian length followed by a block built with a DataWriter. Reply data arrives
 * the same way and is decoded with a DataReader, where an int of -1 marks an absent value, list or
 * body. After open(), every command shares one socket until close(); without it, each command
 * opens its own connection to the model's address and disconnect ends it with a 0 byte. I/O
 * failures and unexpected status bytes surface as InterfaceException.
 */
package jaltaria.processor;

import jaltaria.io.ByteArrayDataReader;
import jaltaria.io.ByteArrayDataWriter;
import jaltaria.io.DataReader;
import jaltaria.io.DataWriter;

import jaltaria.model.Analysis.AdvancedItem;
import jaltaria.model.Analysis.BasicItem;
import jaltaria.model.Communication;
import jaltaria.model.Interface;
import jaltaria.model.NameValue;
import jaltaria.model.Request;
import jaltaria.model.Response;
import jaltaria.model.Structure.StructureItem;
import jaltaria.model.Structure.StructureItems;
import jaltaria.model.exceptions.InterfaceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InterfaceProcessorClass implements InterfaceProcessor {
	/**
	 * Source of the address and port for every new connection, both the shared one made by open()
	 * and the per-call ones made by ensureSocket; set by initialize(Interface) and cleared by
	 * destroy.
	 */
	private Interface model;
	/**
	 * Shared connection created by open(); while it is null, each command opens and closes its own
	 * socket. close() resets it to null, so later commands go back to per-call connections.
	 */
	private Socket socket;
	
	/**
	 * Only stores the model; no connection is made here, and nothing is sent until open() or the
	 * first command.
	 */
	@Override
	public void initialize(Interface model) {
		this.model = model;
	}
	
	/**
	 * Connects to the model's address and port and keeps the socket for every later command until
	 * close(). Connection failures are wrapped in InterfaceException.
	 */
	@Override
	public void open() throws InterfaceException {
		InetAddress address = model.getAddress();
		int port = model.getPort();
		try {
			socket = new Socket(address, port);
		} catch (IOException e) {
			throw new InterfaceException(e);
		}
	}
	
	/**
	 * Returns the shared socket when open() has been called, otherwise a new socket to the model's
	 * address. Callers always pass the result to disconnect, which closes it only in the second
	 * case, so the model is read only when no shared socket exists.
	 */
	private Socket ensureSocket() throws InterfaceException {
		if (socket == null) {
			InetAddress address = model.getAddress();
			int port = model.getPort();
			try {
				// Temporary connection, closed again by disconnect
				return new Socket(address, port);
			} catch (IOException e) {
				throw new InterfaceException(e);
			}
		}
		
		// Returning the shared socket here lets consecutive commands run over one connection
		// without reconnecting.
		return socket;
	}
	
	/**
	 * Command 1: sends the file name as a length-prefixed DataWriter block and expects status 0,
	 * with no reply data.
	 */
	@Override
	public void openProject(String file) {
		// Declared outside the try so the finally block can still release a per-call connection
		// when a step midway fails.
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			// The command byte goes out alone before any payload; the peer reads it first to know
			// how to parse what follows.
			outputStream.write(1);
			outputStream.flush();
			
			DataWriter dataWriter = new ByteArrayDataWriter();
			dataWriter.writeString(file);
			dataWriter.flush();
			
			byte[] dataBytes = dataWriter.toByteArray();
			
			// Frame: a 4-byte big-endian length, then the block itself. For example, a 10-byte
			// block is preceded by 00 00 00 0A.
			writeInt(outputStream, dataBytes.length);
			outputStream.write(dataBytes);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			// read returns -1 at end of stream, which also fails this check, so a connection
			// closed by the peer is reported as Invalid Result rather than as an I/O error.
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			// Protocol errors pass through unchanged; only the I/O errors caught below are
			// wrapped.
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			// disconnect leaves the shared socket open and only ends a per-call connection, so
			// this finally is correct in both modes.
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 2: sends the flag as a one-value DataWriter block, length-prefixed like every block,
	 * and expects status 0.
	 */
	@Override
	public void instrument(boolean value) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(2);
			outputStream.flush();
			
			DataWriter dataWriter = new ByteArrayDataWriter();
			dataWriter.writeBoolean(value);
			dataWriter.flush();
			
			byte[] dataBytes = dataWriter.toByteArray();
			
			writeInt(outputStream, dataBytes.length);
			outputStream.write(dataBytes);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 3, with no payload. Unlike initialize(Interface), this talks to the peer and needs a
	 * reachable connection.
	 */
	@Override
	public void initialize() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(3);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 4, with no payload; status 0 is expected.
	 */
	@Override
	public void clear() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(4);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 5: status 1 announces a reply, which here is a single bare big-endian int with no
	 * length prefix.
	 */
	@Override
	public int getSize() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(5);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			// Data-returning commands expect status 1, so a 0 here is rejected just like an error
			// byte.
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			return readInt(inputStream);
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 6: the reply is a bare int after status 1, the same framing as getSize.
	 */
	@Override
	public int getSelected() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(6);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			return readInt(inputStream);
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 7: the value follows the command byte as a bare 4-byte int, without the length
	 * prefix used for DataWriter blocks.
	 */
	@Override
	public void setSelected(int value) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(7);
			outputStream.flush();
			
			writeInt(outputStream, value);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 8: the same framing as setSelected, a bare int after the command byte, and status 0
	 * expected.
	 */
	@Override
	public void send(int value) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(8);
			outputStream.flush();
			
			writeInt(outputStream, value);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 9: the block holds two booleans and then three strings in exactly this order, and
	 * the peer must read them in the same order.
	 */
	@Override
	public void search(boolean caseSensitive, boolean regularExpression, String searchPattern, String contentType, String contentCharset) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(9);
			outputStream.flush();
			
			DataWriter dataWriter = new ByteArrayDataWriter();
			dataWriter.writeBoolean(caseSensitive);
			dataWriter.writeBoolean(regularExpression);
			dataWriter.writeString(searchPattern);
			dataWriter.writeString(contentType);
			dataWriter.writeString(contentCharset);
			dataWriter.flush();
			
			byte[] dataBytes = dataWriter.toByteArray();
			
			writeInt(outputStream, dataBytes.length);
			outputStream.write(dataBytes);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 10: the same layout as search, with the replacement string placed right after the
	 * pattern.
	 */
	@Override
	public void replace(boolean caseSensitive, boolean regularExpression, String searchPattern, String replaceValue, String contentType, String contentCharset) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(10);
			outputStream.flush();
			
			DataWriter dataWriter = new ByteArrayDataWriter();
			dataWriter.writeBoolean(caseSensitive);
			dataWriter.writeBoolean(regularExpression);
			dataWriter.writeString(searchPattern);
			dataWriter.writeString(replaceValue);
			dataWriter.writeString(contentType);
			dataWriter.writeString(contentCharset);
			dataWriter.flush();
			
			byte[] dataBytes = dataWriter.toByteArray();
			
			writeInt(outputStream, dataBytes.length);
			outputStream.write(dataBytes);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 11, with no payload and no reply data.
	 */
	@Override
	public void openRemote() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(11);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 12, with no payload and no reply data.
	 */
	@Override
	public void start() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(12);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 13, with no payload and no reply data.
	 */
	@Override
	public void stop() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(13);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 14: the reply is a bare int after status 1.
	 */
	@Override
	public int getBegin() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(14);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			return readInt(inputStream);
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 15: the argument is sent as a bare int, not as a block.
	 */
	@Override
	public void setBegin(int value) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(15);
			outputStream.flush();
			
			writeInt(outputStream, value);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 16: the reply is a bare int after status 1.
	 */
	@Override
	public int getEnd() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(16);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			return readInt(inputStream);
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 17: the argument is sent as a bare int, not as a block.
	 */
	@Override
	public void setEnd(int value) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(17);
			outputStream.flush();
			
			writeInt(outputStream, value);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 18: sends the index as a bare int, then decodes a length-prefixed block holding the
	 * host string, an optional request and an optional response.
	 */
	@Override
	public Communication getCommunication(int index) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(18);
			outputStream.flush();
			
			writeInt(outputStream, index);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			// The reply length comes straight from the socket; readBytes rejects a negative value
			// with an IOException, which becomes InterfaceException.
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			String host = dataReader.readString();
			
			Request request = null;
			// Presence marker: -1 means there is no request; any other value means a header and a
			// body size follow. addCommunication writes 1 here.
			if (dataReader.readInt() != -1) {
				String requestHeader = dataReader.readString();
				
				byte[] requestBody = null;
				
				int requestBodySize = dataReader.readInt();
				// A body size of -1 gives a null body, which differs from 0, a size that gives an
				// empty array.
				if (requestBodySize != -1) {
					// The claimed size may not exceed the whole reply's length, so a bad size
					// fails before the array is allocated. For example, a 40-byte reply that
					// claims a 100-byte body throws Invalid Result.
					checkCount(requestBodySize, dataBytes.length);
					requestBody = new byte[requestBodySize];
					for (int i = 0; i < requestBodySize; i++) {
						requestBody[i] = dataReader.readByte();
					}
				}
				
				request = new Request(requestHeader, requestBody);
			}
			
			Response response = null;
			// Same marker scheme as the request; -1 leaves the response null in the returned
			// Communication.
			if (dataReader.readInt() != -1) {
				String responseHeader = dataReader.readString();
				
				byte[] responseBody = null;
				
				int responseBodySize = dataReader.readInt();
				if (responseBodySize != -1) {
					checkCount(responseBodySize, dataBytes.length);
					responseBody = new byte[responseBodySize];
					for (int i = 0; i < responseBodySize; i++) {
						responseBody[i] = dataReader.readByte();
					}	
				}
				
				response = new Response(responseHeader, responseBody);
			}
			
			dataReader.close();
			
			return new Communication(host, request, response);
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 19: the reply block is a count, where -1 returns null instead of an array, followed
	 * by name/value string pairs with no markers on the individual strings.
	 */
	@Override
	public NameValue[] getRequestHeaderParameters(int index) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(19);
			outputStream.flush();
			
			writeInt(outputStream, index);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			NameValue[] parameters = null;
			
			int parameterCount = dataReader.readInt();
			if (parameterCount != -1) {
				// Bounds the count by the reply length before allocating, so a corrupt count
				// cannot request a huge array; -1 has already been taken to mean none.
				checkCount(parameterCount, dataBytes.length);
				parameters = new NameValue[parameterCount];
				for (int i = 0; i < parameterCount; i++) {
					String name = dataReader.readString();
					String value = dataReader.readString();				
					parameters[i] = new NameValue(name, value);
				}
			}
			
			dataReader.close();
			
			return parameters;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}		
	}
	
	/**
	 * Command 20: like the header variant, except that each name and value carries its own
	 * presence int, so either may be null in the result.
	 */
	@Override
	public NameValue[] getRequestContentParameters(int index) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(20);
			outputStream.flush();
			
			writeInt(outputStream, index);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			NameValue[] parameters = null;
			
			int parameterCount = dataReader.readInt();
			if (parameterCount != -1) {
				checkCount(parameterCount, dataBytes.length);
				parameters = new NameValue[parameterCount];
				for (int i = 0; i < parameterCount; i++) {
					String name = null;
					// A -1 marker leaves name null and consumes no string, so the next int read is
					// the value's marker.
					if (dataReader.readInt() != -1) {
						name = dataReader.readString();
					}
					
					String value = null;
					if (dataReader.readInt() != -1) {
						value = dataReader.readString();
					}
					
					parameters[i] = new NameValue(name, value);
				}
			}
			
			dataReader.close();
			
			return parameters;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}		
	}
	
	/**
	 * Command 21: the same layout as getRequestHeaderParameters, with both strings always present.
	 */
	@Override
	public NameValue[] getResponseHeaderParameters(int index) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(21);
			outputStream.flush();
			
			writeInt(outputStream, index);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			NameValue[] parameters = null;
			
			int parameterCount = dataReader.readInt();
			if (parameterCount != -1) {
				checkCount(parameterCount, dataBytes.length);
				parameters = new NameValue[parameterCount];
				for (int i = 0; i < parameterCount; i++) {
					String name = dataReader.readString();
					String value = dataReader.readString();				
					parameters[i] = new NameValue(name, value);
				}
			}
			
			dataReader.close();
			
			return parameters;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}		
	}
	
	/**
	 * Command 22: the same layout as getRequestContentParameters, with each name and value
	 * optional.
	 */
	@Override
	public NameValue[] getResponseContentParameters(int index) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(22);
			outputStream.flush();
			
			writeInt(outputStream, index);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			NameValue[] parameters = null;
			
			int parameterCount = dataReader.readInt();
			if (parameterCount != -1) {
				checkCount(parameterCount, dataBytes.length);
				parameters = new NameValue[parameterCount];
				for (int i = 0; i < parameterCount; i++) {
					String name = null;
					if (dataReader.readInt() != -1) {
						name = dataReader.readString();
					}
					
					String value = null;
					if (dataReader.readInt() != -1) {
						value = dataReader.readString();
					}
				
					parameters[i] = new NameValue(name, value);
				}
			}
			
			dataReader.close();
			
			return parameters;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}		
	}
	
	/**
	 * Command 23: serialises the communication in the layout getCommunication parses, and returns
	 * the bare int the peer sends after status 1.
	 */
	@Override
	public int addCommunication(Communication communication) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(23);
			outputStream.flush();
			
			DataWriter dataWriter = new ByteArrayDataWriter();
			// The host comes first and has no presence marker, which matches the reader's order.
			dataWriter.writeString(communication.getHost());
			
			Request request = communication.getRequest();
			if (request != null) {
				// Presence marker 1 for a request; the reader accepts any value other than -1.
				dataWriter.writeInt(1);
				
				dataWriter.writeString(request.getHeader());
				
				byte[] requestBody = request.getBody();
				if (requestBody != null) {
					int requestBodySize = requestBody.length;
					
					// The size precedes the bytes so the reader knows how many to take and can
					// check them against the block length.
					dataWriter.writeInt(requestBodySize);
					
					for (int i = 0 ; i < requestBodySize; i++) {
						dataWriter.writeByte(requestBody[i]);
					}
				} else {
					// -1 marks a null body, while an empty array is written as size 0, so the peer
					// can tell the two apart.
					dataWriter.writeInt(-1);
				}
			} else {
				dataWriter.writeInt(-1);
			}
			
			Response response = communication.getResponse();
			if (response != null) {
				dataWriter.writeInt(1);
				
				dataWriter.writeString(response.getHeader());
				
				byte[] responseBody = response.getBody();
				if (responseBody != null) {
					int responseBodySize = responseBody.length;
					
					dataWriter.writeInt(responseBodySize);
					
					for (int i = 0; i < responseBodySize; i++) {
						dataWriter.writeByte(responseBody[i]);
					}
				} else {
					dataWriter.writeInt(-1);
				}
			} else {
				dataWriter.writeInt(-1);
			}
			
			dataWriter.flush();
			
			byte[] dataBytes = dataWriter.toByteArray();
			
			writeInt(outputStream, dataBytes.length);
			outputStream.write(dataBytes);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			// The reply is a bare int after status 1, not a length-prefixed block.
			return readInt(inputStream);
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 24, with no payload and no reply data.
	 */
	@Override
	public void filter() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(24);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 25: the reply is parsed like the content-parameter lists, a count (-1 gives null)
	 * and then an optional name and value per entry.
	 */
	@Override
	public NameValue[] getFilters() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(25);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			NameValue[] parameters = null;
			
			int parameterCount = dataReader.readInt();
			if (parameterCount != -1) {
				checkCount(parameterCount, dataBytes.length);
				parameters = new NameValue[parameterCount];
				for (int i = 0; i < parameterCount; i++) {
					String name = null;
					if (dataReader.readInt() != -1) {
						name = dataReader.readString();
					}
					
					String value = null;
					if (dataReader.readInt() != -1) {
						value = dataReader.readString();
					}
					
					parameters[i] = new NameValue(name, value);
				}
			}
			
			dataReader.close();
			
			return parameters;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 26: the payload is the input file string, the level as a short, and then the five
	 * booleans in parameter order.
	 */
	@Override
	public void analyze(String inputFile, short outputLevel,
			boolean basic,
			boolean advanced,
			boolean structure,
			boolean pie,
			boolean timeline) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(26);
			outputStream.flush();
			
			DataWriter dataWriter = new ByteArrayDataWriter();
			dataWriter.writeString(inputFile);
			dataWriter.writeShort(outputLevel);
			dataWriter.writeBoolean(basic);
			dataWriter.writeBoolean(advanced);
			dataWriter.writeBoolean(structure);
			dataWriter.writeBoolean(pie);
			dataWriter.writeBoolean(timeline);
			dataWriter.flush();
			
			byte[] dataBytes = dataWriter.toByteArray();
			
			writeInt(outputStream, dataBytes.length);
			outputStream.write(dataBytes);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 27: sends the output file name and expects status 0; no data comes back over the
	 * socket.
	 */
	@Override
	public void getRuntimeData(String outputFile) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(27);
			outputStream.flush();
			
			DataWriter dataWriter = new ByteArrayDataWriter();
			dataWriter.writeString(outputFile);
			dataWriter.flush();
			
			byte[] dataBytes = dataWriter.toByteArray();
			
			writeInt(outputStream, dataBytes.length);
			outputStream.write(dataBytes);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 28: sends the input file name as a one-string block and expects status 0.
	 */
	@Override
	public void setRuntimeData(String inputFile) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(28);
			outputStream.flush();
			
			DataWriter dataWriter = new ByteArrayDataWriter();
			dataWriter.writeString(inputFile);
			dataWriter.flush();
			
			byte[] dataBytes = dataWriter.toByteArray();
			
			writeInt(outputStream, dataBytes.length);
			outputStream.write(dataBytes);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 29: sends the output file name and expects status 0 with no reply data.
	 */
	@Override
	public void getAnalysisBasic(String outputFile) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(29);
			outputStream.flush();
			
			DataWriter dataWriter = new ByteArrayDataWriter();
			dataWriter.writeString(outputFile);
			dataWriter.flush();
			
			byte[] dataBytes = dataWriter.toByteArray();
			
			writeInt(outputStream, dataBytes.length);
			outputStream.write(dataBytes);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 30: the reply is a bare int after status 1.
	 */
	@Override
	public int getAnalysisBasicSize() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(30);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			return readInt(inputStream);
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 31: sends offset and length as two bare ints and reads exactly length records from
	 * the reply block. The array is sized from the caller's length, not from the reply, so the
	 * reply must carry that many records.
	 */
	@Override
	public BasicItem[] getAnalysisBasicItems(int offset, int length) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(31);
			outputStream.flush();
			
			writeInt(outputStream, offset);
			writeInt(outputStream, length);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			// One flag for the whole block picks the record layout for every item, so the two
			// layouts never mix in one reply.
			boolean isShort = dataReader.readBoolean();
			
			BasicItem[] basicItems = new BasicItem[length];
			
			for (int i = 0; i < length; i++) {
				BasicItem basicItem;
				// Short layout: the item index comes from the reply, and no depth is on the wire, so
				// depth stays 0.
				if (isShort) {
					int index = dataReader.readInt();
					short threadIndex = dataReader.readShort();
					int bucketIndex = dataReader.readInt();
					String type = dataReader.readString();
					short depth = 0;
					String event = dataReader.readString();
					int owner = dataReader.readInt();
					int range = dataReader.readInt();
					
					basicItem = new BasicItem(index, threadIndex, bucketIndex, type, depth, event, owner, range);
				} else {
					// Long layout: no index is on the wire, so it is derived from the position.
					// For example, offset 100 and i 3 give index 103.
					int index = offset + i;
					short threadIndex = dataReader.readShort();
					int bucketIndex = dataReader.readInt();
					String type = dataReader.readString();
					short depth = dataReader.readShort();
					String event = dataReader.readString();
					int owner = dataReader.readInt();
					int range = dataReader.readInt();
					
					basicItem = new BasicItem(index, threadIndex, bucketIndex, type, depth, event, owner, range);
				}
				
				basicItems[i] = basicItem;
			}
			
			dataReader.close();
			
			return basicItems;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 32: the reply is a count (-1 gives null) followed by that many item trees, each read
	 * recursively by readAdvancedItem.
	 */
	@Override
	public AdvancedItem[] getAnalysisValueItems() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(32);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			AdvancedItem[] advancedItems = null;
			
			int itemCount = dataReader.readInt();
			if (itemCount != -1) {
				// Bounds only the top-level count against the reply length; nested counts are
				// checked inside readAdvancedItem.
				checkCount(itemCount, dataBytes.length);
				advancedItems = new AdvancedItem[itemCount];
				for (int i = 0; i < itemCount; i++) {
					advancedItems[i] = readAdvancedItem(dataReader);
				}
			}
			
			dataReader.close();
			
			return advancedItems;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 33: the same reply layout as getAnalysisValueItems.
	 */
	@Override
	public AdvancedItem[] getAnalysisForwardItems() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(33);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			AdvancedItem[] advancedItems = null;
			
			int itemCount = dataReader.readInt();
			if (itemCount != -1) {
				checkCount(itemCount, dataBytes.length);
				advancedItems = new AdvancedItem[itemCount];
				for (int i = 0; i < itemCount; i++) {
					advancedItems[i] = readAdvancedItem(dataReader);
				}
			}
			
			dataReader.close();
			
			return advancedItems;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 34: the same reply layout as getAnalysisValueItems.
	 */
	@Override
	public AdvancedItem[] getAnalysisReverseItems() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(34);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			AdvancedItem[] advancedItems = null;
			
			int itemCount = dataReader.readInt();
			if (itemCount != -1) {
				checkCount(itemCount, dataBytes.length);
				advancedItems = new AdvancedItem[itemCount];
				for (int i = 0; i < itemCount; i++) {
					advancedItems[i] = readAdvancedItem(dataReader);
				}
			}
			
			dataReader.close();
			
			return advancedItems;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 35, with no payload. Unlike close(), this sends a command code and leaves the local
	 * socket field unchanged.
	 */
	@Override
	public void closeRemote() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(35);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 36, with no payload and no reply data.
	 */
	@Override
	public void structure() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(36);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 37: the reply is a count (-1 gives null) followed by that many structure item trees,
	 * read by readStructureItem.
	 */
	@Override
	public StructureItem[] getStructureCodeItems() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(37);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			StructureItem[] structureItems = null;
			
			int itemCount = dataReader.readInt();
			if (itemCount != -1) {
				checkCount(itemCount, dataBytes.length);
				structureItems = new StructureItem[itemCount];
				for (int i = 0; i < itemCount; i++) {
					structureItems[i] = readStructureItem(dataReader);
				}
			}
			
			dataReader.close();
			
			return structureItems;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 38: the same reply layout as getStructureCodeItems.
	 */
	@Override
	public StructureItem[] getStructureCallItems() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(38);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			StructureItem[] structureItems = null;
			
			int itemCount = dataReader.readInt();
			if (itemCount != -1) {
				checkCount(itemCount, dataBytes.length);
				structureItems = new StructureItem[itemCount];
				for (int i = 0; i < itemCount; i++) {
					structureItems[i] = readStructureItem(dataReader);
				}
			}
			
			dataReader.close();
			
			return structureItems;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 39: the reply is a count (-1 gives null) followed by one string per location.
	 */
	@Override
	public String[] getStructureLocations() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(39);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			String[] locations = null;
			
			int locationCount = dataReader.readInt();
			if (locationCount != -1) {
				// Each location takes at least one byte of the block, so the block length is an
				// upper bound on the count.
				checkCount(locationCount, dataBytes.length);
				locations = new String[locationCount];
				for (int i = 0; i < locationCount; i++) {
					locations[i] = dataReader.readString();
				}
			}
			
			dataReader.close();
			
			return locations;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 40: only one float is read from the reply block; anything after it is not read.
	 */
	@Override
	public float getCoverage() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(40);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			float coverage = dataReader.readFloat();
			
			dataReader.close();
			
			return coverage;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 41: the reply block holds a single string.
	 */
	@Override
	public String getBrowserUrl() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(41);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int dataSize = readInt(inputStream);
			
			byte[] dataBytes = readBytes(inputStream, dataSize);
			
			DataReader dataReader = new ByteArrayDataReader(dataBytes);
			
			String url = dataReader.readString();
			
			dataReader.close();
			
			return url;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 42: after status 1 the reply is a raw length followed by that many image bytes,
	 * returned as they are without DataReader parsing; a length of -1 returns null.
	 */
	@Override
	public byte[] getBrowserImage() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(42);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			byte[] image = null;
			
			int dataSize = readInt(inputStream);
			// Any other negative length goes on to readBytes and fails there with Invalid size.
			if (dataSize != -1) {
				image = readBytes(inputStream, dataSize);
			}
			
			return image;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 43: one boolean in a length-prefixed block, with status 0 expected.
	 */
	@Override
	public void setBrowserConnect(boolean connect) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(43);
			outputStream.flush();
			
			DataWriter dataWriter = new ByteArrayDataWriter();
			dataWriter.writeBoolean(connect);
			dataWriter.flush();
			
			byte[] dataBytes = dataWriter.toByteArray();
			
			writeInt(outputStream, dataBytes.length);
			outputStream.write(dataBytes);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 44: the URL as a one-string block.
	 */
	@Override
	public void setBrowserUrl(String url) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(44);
			outputStream.flush();
			
			DataWriter dataWriter = new ByteArrayDataWriter();
			dataWriter.writeString(url);
			dataWriter.flush();
			
			byte[] dataBytes = dataWriter.toByteArray();
			
			writeInt(outputStream, dataBytes.length);
			outputStream.write(dataBytes);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 45: the location as a one-string block.
	 */
	@Override
	public void setBrowserLocation(String location) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(45);
			outputStream.flush();
			
			DataWriter dataWriter = new ByteArrayDataWriter();
			dataWriter.writeString(location);
			dataWriter.flush();
			
			byte[] dataBytes = dataWriter.toByteArray();
			
			writeInt(outputStream, dataBytes.length);
			outputStream.write(dataBytes);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 46: sends the URL, the method and an optional body (-1 for null), then decodes the
	 * reply as an optional response in the same form getCommunication uses.
	 */
	@Override
	public Response play(String url, String method, byte[] requestBody) {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(46);
			outputStream.flush();
			
			DataWriter dataWriter = new ByteArrayDataWriter();
			dataWriter.writeString(url);
			dataWriter.writeString(method);
			
			if (requestBody != null) {
				int requestBodySize = requestBody.length;
				
				dataWriter.writeInt(requestBodySize);
				
				for (int i = 0; i < requestBodySize; i++) {
					dataWriter.writeByte(requestBody[i]);
				}
			} else {
				dataWriter.writeInt(-1);
			}
			dataWriter.flush();
			
			byte[] dataBytes = dataWriter.toByteArray();
			
			writeInt(outputStream, dataBytes.length);
			outputStream.write(dataBytes);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 1) {
				throw new InterfaceException("Invalid Result");
			}
			
			int responseDataSize = readInt(inputStream);
			
			byte[] responseDataBytes = readBytes(inputStream, responseDataSize);
			
			DataReader responseDataReader = new ByteArrayDataReader(responseDataBytes);
			
			Response response = null;
			
			// -1 means there is no response, and the method then returns null instead of a
			// Response.
			if (responseDataReader.readInt() != -1) {
				String header = responseDataReader.readString();
				
				byte[] body = null;
				
				int bodySize = responseDataReader.readInt();
				if (bodySize != -1) {
					// Bounded by this reply's length, as in getCommunication, so a bad size fails
					// before allocating.
					checkCount(bodySize, responseDataBytes.length);
					body = new byte[bodySize];
					for (int i = 0; i < bodySize; i++) {
						body[i] = responseDataReader.readByte();
					}	
				}
				
				response = new Response(header, body); 
			}
			
			responseDataReader.close();
			
			return response;
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Command 47, with no payload and no reply data.
	 */
	@Override
	public void closeProject() {
		Socket ensuredSocket = null;
		try {
			ensuredSocket = ensureSocket();
			InputStream inputStream = ensuredSocket.getInputStream();
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			outputStream.write(47);
			outputStream.flush();
			
			// Wait for command to be proceeded
			int result = inputStream.read();
			if (result != 0) {
				throw new InterfaceException("Invalid Result");
			}
		} catch (InterfaceException e) {
			throw e;
		} catch (IOException e) {
			throw new InterfaceException(e);
		} finally {
			if (ensuredSocket != null) {
				disconnect(ensuredSocket);
			}
		}
	}
	
	/**
	 * Reads one item and, recursively, its children. Field order: color as a short, text string,
	 * filter as a short, index as an int, then the child count.
	 */
	private AdvancedItem readAdvancedItem(DataReader dataReader) {
		short color = dataReader.readShort();
		
		String text = dataReader.readString();
		
		short filter = dataReader.readShort();
		
		int index = dataReader.readInt();
		
		AdvancedItem advancedItem = new AdvancedItem(color, text, filter, index);
		
		// -1 means no children were sent; any other value must be a non-negative count of nested
		// items that follow directly.
		int nestedItemCount = dataReader.readInt();
		
		if (nestedItemCount != -1) {
			// With Integer.MAX_VALUE as the limit, this only rejects negatives other than -1; the
			// list grows as children are actually read, so a large count does not preallocate.
			checkCount(nestedItemCount, Integer.MAX_VALUE);
			List<AdvancedItem> children = new ArrayList<AdvancedItem>();
			for (int i = 0; i < nestedItemCount; i++) {
				// The recursion goes as deep as the nesting in the reply, and each child is read
				// completely before its next sibling.
				children.add(readAdvancedItem(dataReader));
			}
			
			// setChildren is called only when a count was present, so -1 and 0 reach the item
			// differently.
			advancedItem.setChildren(children.toArray(new AdvancedItem[children.size()]));
		}
		
		return advancedItem;
	}
	
	/**
	 * Reads one structure item: color as a short, text string, count as an int, and a child count
	 * (-1 for none). An optional block follows, holding a color and two int arrays, indexes and
	 * counts, each with its own -1 marker.
	 */
	private StructureItem readStructureItem(DataReader dataReader) {		
		short color = dataReader.readShort();
		
		String text = dataReader.readString();
		
		int count = dataReader.readInt();
		
		StructureItem structureItem = new StructureItem(color, text, count);
		
		int nestedItemCount = dataReader.readInt();
		
		// -1 skips setChildren entirely, while 0 sets an empty array.
		if (nestedItemCount != -1) {
			checkCount(nestedItemCount, Integer.MAX_VALUE);
			List<StructureItem> children = new ArrayList<StructureItem>();
			for (int i = 0; i < nestedItemCount; i++) {
				children.add(readStructureItem(dataReader));
			}
			
			structureItem.setChildren(children.toArray(new StructureItem[children.size()]));
		}
		
		// This block comes after all the children, so the whole subtree must be read before it is
		// reached.
		if (dataReader.readInt() != -1) {
			short itemsColor = dataReader.readShort();
			
			int[] indexes = null;
			int indexesCount = dataReader.readInt();
			if (indexesCount != -1) {
				// readInts grows its array as values arrive, so a large claimed count does not
				// allocate up front.
				indexes = readInts(dataReader, indexesCount);
			}
			
			int[] counts = null;
			int countsCount = dataReader.readInt();
			if (countsCount != -1) {
				counts = readInts(dataReader, countsCount);
			}
			
			StructureItems structureItems = new StructureItems(itemsColor, indexes, counts);
			
			// Attached through setChildrens only when the block is present; otherwise the item
			// keeps only its direct children.
			structureItem.setChildrens(structureItems);
		}
		
		return structureItem;
	}
	
	/**
	 * Ends a shared session: sends the 0 end byte, then closes. Without open() it returns at once,
	 * because per-call connections are already ended by disconnect.
	 */
	@Override
	public void close() throws InterfaceException {
		try {
			if (socket == null) {
				return;
			}
			
			OutputStream outputStream = socket.getOutputStream();
			
			try {
				outputStream.write(0);
				outputStream.flush();
			} finally {
				// Runs even when the end byte fails, so a broken connection is still released.
				socket.close();
				
				// Cleared so that later commands fall back to per-call connections instead of
				// reusing a closed socket.
				socket = null;
			}
		} catch (IOException e) {
			throw new InterfaceException(e);
		}
	}
	
	/**
	 * Ends a per-call connection with the same 0 end byte close() uses, then closes it.
	 */
	private void disconnect(Socket ensuredSocket) throws InterfaceException {
		// While a shared socket exists, ensuredSocket is that shared socket, so it must stay open
		// and nothing is written.
		if (socket != null) return;
		if (ensuredSocket == null) return;
		
		try {
			OutputStream outputStream = ensuredSocket.getOutputStream();
			
			try {
				outputStream.write(0);
				outputStream.flush();
			} finally {
				// Closed in finally, so a failed write of the end byte still releases the
				// connection.
				ensuredSocket.close();
			}
		} catch (IOException e) {
			throw new InterfaceException(e);
		}
	}
	
	/**
	 * Drops only the model; the shared socket field is not touched here.
	 */
	@Override
	public void destroy() {
		model = null;
	}
	
	/**
	 * Reads exactly four bytes and combines them big-endian, with & 0xFF masking off sign
	 * extension. For example, 00 00 01 02 gives 258 and FF FF FF FF gives -1.
	 */
	private static int readInt(InputStream inputStream) throws IOException {
		byte[] bytes = readBytes(inputStream, 4);
		return (bytes[0] & 0xFF) << 24 |
	              (bytes[1] & 0xFF) << 16 |
	              (bytes[2] & 0xFF) << 8 |
	              (bytes[3] & 0xFF);
	}
	
	/**
	 * Loops until size bytes have arrived, because one read may return fewer; end of stream before
	 * that throws an IOException.
	 */
	private static byte[] readBytes(InputStream inputStream, int size) throws IOException {
		// Rejects negative sizes; a size of 0 skips the loop and returns an empty array.
		if (size < 0) {
			throw new IOException("Invalid size");
		}
		
		// The starting capacity and the buffer are capped at 8192 bytes, so a huge claimed size
		// does not allocate everything up front.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(Math.min(size, 8192));
		byte[] buffer = new byte[Math.min(size, 8192)];
		int totalCount = 0;
		int count = 0;
		while (totalCount < size) {
			// Never asks for more bytes than remain, so the bytes of the next message stay on the
			// stream. For example, a size of 20000 is read in chunks of at most 8192, 8192 and
			// then 3616.
			if ((count = inputStream.read(buffer, 0, Math.min(buffer.length, size - totalCount))) == -1) {
				throw new IOException("Unable to read stream completely");
			}
			
			outputStream.write(buffer, 0, count);
			totalCount += count;
		}
		
		return outputStream.toByteArray();
	}
	
	/**
	 * Throws InterfaceException for counts below zero or above available. It has no throws clause,
	 * so InterfaceException is unchecked, and this is why the command methods can throw it freely.
	 */
	private static void checkCount(int count, int available) {
		if (count < 0 || count > available) {
			throw new InterfaceException("Invalid Result");
		}
	}
	
	/**
	 * Reads count ints, doubling the array from at most 16 and capping it at count, so memory
	 * follows the ints actually read. For count 40 the length goes 16, 32, 40.
	 */
	private static int[] readInts(DataReader dataReader, int count) {
		checkCount(count, Integer.MAX_VALUE);
		int[] values = new int[Math.min(count, 16)];
		for (int i = 0; i < count; i++) {
			if (i == values.length) {
				// Doubling in long arithmetic avoids int overflow before the min with count.
				values = Arrays.copyOf(values, (int) Math.min(count, values.length * 2L));
			}
			values[i] = dataReader.readInt();
		}
		return values;
	}
	
	/**
	 * Writes value as four big-endian bytes, the inverse of readInt; for example, 258 becomes 00
	 * 00 01 02. Each cast keeps only the low eight bits, so using >>> or >> gives the same bytes.
	 */
	private static void writeInt(OutputStream outputStream, int value) throws IOException {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value >>> 24);
		bytes[1] = (byte) (value >> 16);
		bytes[2] =  (byte) (value >> 8);
		bytes[3] = (byte) value;
		
		outputStream.write(bytes);
	}
}
