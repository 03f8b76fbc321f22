/*
 * Opens a TCP connection at construction and performs one request/response exchange over it.
 * sendAndReceive writes the whole request, reads a 4-byte length prefix, then keeps reading until
 * that many bytes, prefix included, are held or the stream ends. The socket is shut down and
 * closed afterwards, so each instance serves a single call. An IOException during the exchange
 * yields null.
 */
package com.p201601.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SocketClient {
	/** 4字节包长 + 1 + 2 + 4 + 2字节返回码 + 2字节包体长度 + 最大包体(0xFFFF) */
	private static final int MAX_PACKET_LEN = 4 + 1 + 2 + 4 + 2 + 2 + 0xFFFF;

	private TunedSocket socket = null;
	
	public SocketClient(String hostname, int port) {
		try {
			socket = new  TunedSocket(hostname, port);
		} catch (UnknownHostException e) {
		} catch (IOException e) {
		}
	}
	
	public byte[] sendAndReceive(byte[] sendMsg) {
        byte[] result = null;
		try {
			BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream(),4096);
			outputStream.write(sendMsg);	
			outputStream.flush();	
			BufferedInputStream inputStream = new BufferedInputStream(socket.getInputStream(),4096);
			
            byte[] buffer = new byte[2048]; 
            byte[] len_bytes = new byte[4];
            // If this read hits end of stream, readLength is -1, the loop is skipped and only the
            // four prefix bytes are returned.
            int readLength = inputStream.read(len_bytes);
            int packet_len = ByteUtils.bytesToInt(len_bytes);
            if (packet_len > MAX_PACKET_LEN) {
            	throw new IOException("packet length out of range: " + packet_len);
            }
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(len_bytes);
            
            // The prefix counts itself, so for packet_len 33 up to 29 more bytes are read; capping
            // each read at the missing count keeps bytes past this packet unread.
            while(readLength > 0 && packet_len > baos.size()) {
            	readLength = inputStream.read(buffer, 0, Math.min(buffer.length, packet_len - baos.size()));
            	if (readLength < 0) {
            		break;
            	}
            	baos.write(buffer, 0, readLength);
            }
            baos.flush();
            result = baos.toByteArray();
        }catch(IOException e) {
			e.printStackTrace();
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}finally {
			// Runs on success and failure alike; on failure the socket is already closed, and the
			// exceptions that raises here are ignored.
			try {
				if(socket != null) {
					socket.shutdownInput();
					socket.shutdownOutput();
					socket.close();
				}
			} catch (SocketException e) {
			} catch (IOException e) {
			}			
		}
		
		return result;
	}

}
