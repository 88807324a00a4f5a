package cn.com.cydanex.rapid.server.message.impl;

import cn.com.cydanex.rapid.server.core.DecoderException;
import cn.com.cydanex.rapid.server.message.Message;
import cn.com.cydanex.rapid.server.message.MessageConvert;

import java.util.Map;

import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

/**
 * XML body: each child element of the root element is one data entry, its name to its text.
 */
public class VTDXMLMessageBodyConver implements MessageConvert {

	private final static String ROOT = "message";

	@Override
	public void decode(byte[] message, int srcPost, int destPost, Message resultMsg) {
		try {
			VTDGen vg = new VTDGen();
			// Keeps text made only of white space, so such values come back as they were sent.
			vg.enableIgnoredWhiteSpace(true);
			vg.setDoc(message, srcPost, destPost - srcPost);
			vg.parse(false);
			VTDNav vn = vg.getNav();
			if (vn.toElement(VTDNav.FIRST_CHILD)) {
				do {
					String name = vn.toString(vn.getCurrentIndex());
					int text = vn.getText();
					resultMsg.setData(name, text == -1 ? "" : vn.toString(text));
				} while (vn.toElement(VTDNav.NEXT_SIBLING));
			}
		} catch (Exception e) {
			throw new DecoderException(e);
		}
	}

	@Override
	public byte[] encode(Message message) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(ROOT).append('>');
		for (Map.Entry<String, Object> e : message.getData().entrySet()) {
			sb.append('<').append(e.getKey()).append('>');
			escape(e.getValue() == null ? "" : e.getValue().toString(), sb);
			sb.append("</").append(e.getKey()).append('>');
		}
		sb.append("</").append(ROOT).append('>');
		return sb.toString().getBytes(H32MessageHeadConvert.CHARSET);
	}

	private static void escape(String text, StringBuilder sb) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			default:
				sb.append(c);
			}
		}
	}
}
