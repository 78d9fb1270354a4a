/*
 * Checks the message processor, which builds message entities from row maps or annotated objects
 * and renders them as XML or JSON. A shared builder makes a two-row EMP insert whose first row has
 * a DEPT parent and an ADDR child. The rows hold a null value, markup characters, an empty string
 * and a row-level action key. The tests check that these survive an XML round trip, become row
 * actions and appear in the JSON tree. A parse failure must keep the raw input bytes.
 */
package com.lornelix.dits.message;

import static org.junit.Assert.*;

import com.lornelix.dits.anns.Message;
import com.lornelix.dits.anns.MessageProperty;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class MessageProcessorTest {

	static final MessageProcessor PROCESSOR = MessageProcessor.INSTANCE;

	/**
	 * Builds a row from alternating name and value arguments, each property typed VARCHAR with
	 * size 20. A null value is stored as a real null entry, not left out, and an odd argument
	 * count throws ArrayIndexOutOfBoundsException on the missing value.
	 */
	static Map<DataProperty, String> row(Object... nameValues) {
		Map<DataProperty, String> row = new HashMap<DataProperty, String>();
		for (int i = 0; i < nameValues.length; i += 2) {
			row.put(new DataProperty((String) nameValues[i], Types.VARCHAR, 20), (String) nameValues[i + 1]);
		}
		return row;
	}

	@SuppressWarnings("unchecked")
	static MessageEntity nestedMessage() {
		// The second row's __ACTION__ key overrides the message's INSERT default for that row,
		// making it a DELETE.
		MessageEntity top = PROCESSOR.newMessage(null, "EMP", DataAction.INSERT,
				Arrays.asList(row("ID", "1", "NAME", "A & <b>", "NOTE", null), row("ID", "2", "NAME", "", "__ACTION__", "DELETE")), null);
		MessageEntity dept = PROCESSOR.newMessage(top, "DEPT", DataAction.UPDATE, Arrays.asList(row("DID", "9")), null);
		((BaseMessageDataItem) top.getDatas()[0]).addParent(dept);
		((BaseMessageDataItem) top.getDatas()[0]).addChild(PROCESSOR.newMessage(top, "ADDR", DataAction.INSERT, Arrays.asList(row("AID", "3")), null));
		return top;
	}

	@Test
	public void xmlRoundTripKeepsNestedRowsActionsAndNulls() throws Exception {
		MessageEntity top = nestedMessage();
		// The round trip is checked by re-rendering: the parsed copy's XML must equal the original
		// text exactly, so a lost null, escape or nesting level would show as a difference.
		String xml = PROCESSOR.toMessageBytes(top);
		MessageEntity back = PROCESSOR.fromMessageBytes(xml.getBytes("UTF-8"));
		assertEquals(xml, PROCESSOR.toMessageBytes(back, MessageFormat.XML));

		MessageDataItem first = back.getDatas()[0];
		// NOTE must remain as a key holding null, which keeps a null field distinct from an absent
		// one.
		assertTrue(first.getValues().containsKey(new DataProperty("NOTE")));
		assertNull(first.getValues().get(new DataProperty("NOTE")));
		assertEquals("A & <b>", first.getValues().get(new DataProperty("NAME")));
		assertEquals("", back.getDatas()[1].getValues().get(new DataProperty("NAME")));
		assertEquals(DataAction.UPDATE, first.getParents()[0].getDatas()[0].getAction());
		assertEquals("3", first.getChilds()[0].getDatas()[0].getValues().get(new DataProperty("AID")));
		// The header's create time must come back unchanged from the XML.
		assertEquals(top.getHeader().getCreateTime(), back.getHeader().getCreateTime());
	}

	@Test
	public void actionKeyBecomesTheRowAction() {
		MessageEntity top = nestedMessage();
		MessageDataItem deleted = top.getDatas()[1];
		assertEquals(DataAction.DELETE, deleted.getAction());
		// The action key is consumed: it sets the row action and is removed from the values.
		assertFalse(deleted.getValues().containsKey(DataProperty.DATA_ACTION));
		assertEquals(DataAction.INSERT, top.getDatas()[0].getAction());
	}

	@Test
	public void unparsableBytesCarryTheBytes() {
		// A truncated document makes parsing fail; the exception must carry exactly these input
		// bytes.
		byte[] bytes = "<message><header".getBytes();
		try {
			PROCESSOR.fromMessageBytes(bytes);
			fail();
		} catch (MessageException e) {
			assertArrayEquals(bytes, e.getXmlSource());
		}
	}

	/**
	 * id is renamed PID and typed INTEGER by its annotation, while active and serial keep their
	 * field names. The assertions expect 3 properties with serial typed BIGINT, so unannotated
	 * fields count whether or not they have a getter.
	 */
	@Message(code = "PERSON")
	public static class Person {
		@MessageProperty(name = "PID", type = Types.INTEGER)
		private int id = 7;

		private boolean active = true;

		private long serial = 5L;

		public boolean isActive() {
			return active;
		}
	}

	@Test
	public void messageFromAnnotatedObject() throws Exception {
		MessageEntity msg = PROCESSOR.newMessage(new Person(), DataAction.UPDATE);
		assertEquals("PERSON", msg.getHeader().getMessageCode());
		Map<DataProperty, String> values = msg.getDatas()[0].getValues();
		assertEquals("7", values.get(new DataProperty("PID")));
		assertEquals("true", values.get(new DataProperty("active")));
		assertEquals(3, values.size());
		for (DataProperty property : values.keySet()) {
			if (property.getPropertyName().equals("serial")) {
				assertEquals(Types.BIGINT, (int) property.getValueType());
			}
		}
		// An explicit code passed in replaces the PERSON code from the annotation.
		assertEquals("STAFF", PROCESSOR.newMessage(new Person(), "STAFF", DataAction.UPDATE).getHeader().getMessageCode());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void jsonRendersTheSameTree() throws Exception {
		// Jackson parses the JSON back into plain maps, so the checks depend only on the keys
		// header, code, rows, action and parents.
		Map<String, Object> tree = new com.fasterxml.jackson.databind.ObjectMapper().readValue(
				PROCESSOR.toMessageBytes(nestedMessage(), MessageFormat.JSON), Map.class);
		assertEquals("EMP", ((Map<String, Object>) tree.get("header")).get("code"));
		List<Map<String, Object>> rows = (List<Map<String, Object>>) tree.get("rows");
		assertEquals("DELETE", rows.get(1).get("action"));
		assertEquals(1, ((List<Object>) rows.get(0).get("parents")).size());
	}
}
