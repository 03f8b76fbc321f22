/*
 * Sends one command to a push server over a raw socket in a binary frame and returns the reply as
 * a JSON string. send() builds the frame, opens a SocketClient to the host picked by serverIndex,
 * then extracts the result code and body from the reply. setServerIndex must be called first,
 * because the same value selects both host and port. The returned JSON holds a res_code field,
 * taken from the reply body if present, else from the reply header, which stays 1 when no reply
 * could be read.
 */
package com.p201601.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import kb.sj.ads.Logger;

public class RequestUtil {
	private int serverIndex;
	
	private String getServerHost() {
		String serverHost = "";
		
		// An index other than these three leaves the host empty.
		if (this.serverIndex == 7801) {
			serverHost = "p1.push.example";
		} else if (this.serverIndex == 7802) {
			serverHost = "p2.push.example";
		} else if (this.serverIndex == 7803) {
			serverHost = "p3.push.example";
		}
	
		Logger.logInfo("RequestUtil", "==> 请求地址："+ serverHost);
		return serverHost;
	}
	
	/**
	 * Uses the platform default charset, unlike the UTF-8 used by the uncompressed path in send();
	 * after an IOException the buffer written so far is still returned.
	 */
	private byte[] compress(String str) {
		if (str == null)
			return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		GZIPOutputStream gzip;
		try {
			gzip = new GZIPOutputStream(bos);
			gzip.write(str.getBytes());
			gzip.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bos.toByteArray();
	}

	public String request(int command, String body) {
		return send(command, body, false, false);
	}
	
	public String send(int command, String body, boolean zip, boolean unzip) {
		JSONObject resultData = new JSONObject();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] byteBody = null;
		if (zip)
			byteBody = compress(body);
		else {
			try {
				byteBody = body.getBytes("utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// The header is 13 bytes: 4 length, 1 version, 2 command, 4 fixed id, 2 body length; a
		// 20-byte body gives packet_len 33.
		int packet_len = 4+1+2+4+2+byteBody.length;
		try {
			bos.write(ByteUtils.intToBytesWithLength(packet_len, 4));
			bos.write(ByteUtils.intToBytesWithLength(1, 1));
			bos.write(ByteUtils.intToBytesWithLength(command, 2));
			bos.write(ByteUtils.intToBytesWithLength(123456, 4));
			bos.write(ByteUtils.intToBytesWithLength(byteBody.length, 2));		
			bos.write(byteBody);		
		} catch (IOException e1) {
			e1.printStackTrace();
			return new JSONObject().toString();
		}

		SocketClient clientSocket = new SocketClient(getServerHost(), this.serverIndex);

		String receiveData = "";
		int packetLen = 0;
		int resCode = 1;
		try {
			// Reply layout: bytes 0-3 packet length, 11-12 result code, 13-14 body length, body
			// from byte 15 on.
			byte[] receiveBytes = clientSocket.sendAndReceive(bos.toByteArray());
			packetLen = ByteUtils.bytesToInt(new byte[] {
					receiveBytes[0], receiveBytes[1],receiveBytes[2], receiveBytes[3] });
			resCode = ByteUtils.bytesToInt(new byte[] {receiveBytes[11], receiveBytes[12] });
			//body_len == 0是失败
			if (packetLen > 13) {
				int body_len = ByteUtils.bytesToInt(new byte[] {
						receiveBytes[13], receiveBytes[14]});
				
				byte[] body_bytes = null, body_decode_bytes = null;
				
				if (body_len > 0) {
					body_bytes = new byte[body_len];
					System.arraycopy(receiveBytes, 15, body_bytes, 0, body_len);
				}
				
				// With a zero body length the bytes stay null, decompress also returns null, and
				// building the string then throws, which the outer catch turns into an empty body.
				if (unzip) {
					body_decode_bytes  = decompress(body_bytes);
				}else {
					body_decode_bytes = body_bytes;
				}
				try {
					receiveData = new String(body_decode_bytes, "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					receiveData = "";
				}
			}

		} catch (Exception e) {
			// Any failure while reading or slicing the reply, such as a null or too short reply,
			// ends with an empty body.
			receiveData = "";
		}
		// Text that is not JSON is dropped and the empty object is kept.
		if (receiveData != null && !receiveData.equals(""))
			try {
				resultData = new JSONObject(receiveData);
			} catch (JSONException e) {
			}
		try {
			if (resultData.isNull("res_code")) {
				resultData.put("res_code", resCode);
			}
		} catch (JSONException e) {
		}
		receiveData = resultData.toString();
		return receiveData;
	}

	public void setServerIndex(int serverIndex) {
		this.serverIndex = serverIndex;
	}
	
	/**
	 * Returns null for null or empty input and for any gzip read error; otherwise reads in
	 * 256-byte chunks until end of stream.
	 */
	public byte[] decompress(byte[]bytes){ 
	    if(bytes == null || bytes.length == 0){ 
	    	return null; 
	    } 
	    ByteArrayOutputStream out = new ByteArrayOutputStream(); 
	    ByteArrayInputStream in = new ByteArrayInputStream(bytes); 
	    GZIPInputStream ungzip;
		try {
			ungzip = new GZIPInputStream(in);
			byte[] buffer = new byte[256]; 
			int n; 
			while ((n = ungzip.read(buffer)) >= 0) { 
			    out.write(buffer, 0, n); 
			} 
		    return out.toByteArray();
		} catch (IOException e) {
		}
		return null;
	} 	
}
