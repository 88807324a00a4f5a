package cn.com.cydanex.rapid.server.message.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import cn.com.cydanex.rapid.server.core.DecoderException;
import cn.com.cydanex.rapid.server.core.ErrorCode;
import cn.com.cydanex.rapid.server.message.Message;
import cn.com.cydanex.rapid.server.message.MessageConvert;
import cn.com.cydanex.rapid.znet.service_disp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CodecTest {

	private final H32MessageHeadConvert head = new H32MessageHeadConvert();
	private final VTDXMLMessageBodyConver body = new VTDXMLMessageBodyConver();

	private static Message head() {
		Message msg = new Message();
		msg.setHead("ServiceCode", "AB");
		msg.setHead("TransactionCode", "12");
		msg.setHead("ContentType", "XM");
		msg.setHead("ReturnCode", "0");
		return msg;
	}

	@Test
	public void headEncodeThenDecodeGivesTheFiveFields() {
		Message msg = head();
		msg.setHead("ContentLength", "57");
		byte[] bytes = head.encode(msg);
		assertEquals("00000057AB      0012XM         0", new String(bytes, StandardCharsets.UTF_8));

		Message whole = new Message();
		head.decode(bytes, whole);
		Message sliced = new Message();
		head.decode(bytes, 0, H32MessageHeadConvert.HEAD_LEN, sliced);
		for (Message m : new Message[] { whole, sliced }) {
			assertEquals("00000057", m.getHead("ContentLength"));
			assertEquals("AB", m.getHead("ServiceCode"));
			assertEquals("0012", m.getHead("TransactionCode"));
			assertEquals("XM", m.getHead("ContentType"));
			assertEquals("0", m.getHead("ReturnCode"));
		}
	}

	@Test
	public void headDecodeRejectsAWrongLength() {
		try {
			head.decode(new byte[31], new Message());
			fail("31 bytes decoded as a head");
		} catch (DecoderException e) {
			assertEquals(ErrorCode.ERR_SERVICE_HANDLER_DECODE, e.getEcode());
		}
	}

	@Test
	public void bodyRoundTripKeepsValuesThatNeedEscaping() {
		Message msg = new Message();
		msg.setData("markup", "a<b>&c</b> \"q\" 'x'");
		msg.setData("lines", "\r\nfirst\nsecond ");
		msg.setData("blank", "  ");
		msg.setData("empty", "");
		msg.setData("chinese", "未找到服务");
		byte[] xml = body.encode(msg);

		// The body is decoded from inside a larger frame, between its start and its end.
		byte[] frame = new byte[xml.length + 40];
		System.arraycopy(xml, 0, frame, 32, xml.length);
		Message back = new Message();
		body.decode(frame, 32, 32 + xml.length, back);
		assertEquals(msg.getData(), back.getData());
	}

	@Test(expected = DecoderException.class)
	public void malformedBodyThrowsDecoderException() {
		byte[] xml = "<message><a>1</b></message>".getBytes(StandardCharsets.UTF_8);
		body.decode(xml, 0, xml.length, new Message());
	}

	@Test
	public void setMessageConvertsReplacesOnlyTheGivenSlots() {
		MessageConvert plain = new MessageConvert() {
			public void decode(byte[] message, int srcPost, int destPost, Message resultMsg) {
			}

			public byte[] encode(Message message) {
				return message.getData("text").toString().getBytes(StandardCharsets.UTF_8);
			}
		};
		service_disp disp = new service_disp();
		disp.setMessageConverts(new MessageConvert[] { null, plain });
		try {
			Message msg = head();
			msg.setData("text", "hi");
			ByteBuffer frame = service_disp.encode_message(msg);
			assertEquals("00000002AB      0012XM         0hi", StandardCharsets.UTF_8.decode(frame).toString());
		} finally {
			disp.setMessageConverts(new MessageConvert[] { null, body });
		}
	}
}
