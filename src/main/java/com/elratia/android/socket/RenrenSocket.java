/*
 * Builds a binary order-acceptance frame and writes it to an open socket. acceptOrder concatenates
 * fixed hex fields, the next serial number and the order id into one hex string, passes it through
 * three ConvertUtil steps in a fixed order, converts it to bytes and hands it to writeSocket. The
 * caller owns the socket, and this class never closes it.
 */
package com.elratia.android.socket;

import com.elratia.android.entity.OrderInfo;
import com.elratia.android.taxi.driver.ServiceLocation;
import com.elratia.android.taxi.driver.driver_utils.ConvertUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class RenrenSocket {
	public static final String RESULT_SUCCESS = "00";
	public static final String RESULT_FAILURE = "01";
	public static final String RESULT_ERROR = "02";
	private static final String IDENTIFICATION = "7E";
    private static final String UP_CANCEL_ORDER = "8F09";
    private static final String UP_ORDER = "8F00";
	public static boolean acceptOrder(Socket socket, OrderInfo order,
			ServiceLocation service) {
		System.out.println("acceptOrder------------");
		String msgID = "0B01";
		String msgBodyLength ="0004";
		String isuSign = "100005138044";
		// The sequence sent is the service's current order serial plus one. Nothing here stores
		// the incremented value back.
		int serial = service.getOrderSerial();
		String msgBodySequence = ServiceLocation.getSerialNumber(serial+1);
		String operateId = order.getOrderId();
		String cmd = msgID;
		cmd = cmd + msgBodyLength;
		cmd = cmd + isuSign;
		cmd = cmd + msgBodySequence;
		cmd = cmd + operateId;
		// The three ConvertUtil calls run in this order: check code over the assembled fields,
		// then replace7E7d, then addInstruction. Reordering them changes the bytes sent.
		cmd = ConvertUtil.addCheckCode(cmd);
		
		cmd = ConvertUtil.replace7E7d(cmd);
		cmd = ConvertUtil.addInstruction(cmd);
		System.out.println("cmd:" + cmd);
		return writeSocket(socket, ConvertUtil.stringToByte(cmd));
	}
	/**
	 * Writes and flushes without closing the stream, so the socket stays usable. Returns false
	 * only on IOException, after printing the trace.
	 */
	private static boolean writeSocket(Socket socket, byte[] b) {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(b);
			out.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Prints the string in two-character groups, each followed by a space. For example, "0B01"
	 * prints "0B 01 " and then a newline.
	 */
	private static void print4Byte(String str) {
		char[] tempCar = str.toCharArray();
		int tmpCount = 0;
		for (int i = 0, len = tempCar.length; i < len; i++) {
			System.out.print(tempCar[i]);
			if ((++tmpCount) == 2) {
				tmpCount = 0;
				System.out.print(" ");
			}
		}
		System.out.println();
	}
}
