/*
 * Converts message entities to XML or JSON text, parses the XML form back into entities, and
 * builds entities from value maps or domain objects. Writing and reading both recurse through
 * nested parent and child messages, and each parsed nested entity takes the enclosing one as its
 * owner. Each call makes its own writer, parser or mapper, and the class holds no fields.
 */
package com.lornelix.dits.message;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lornelix.dits.utils.CalendarUtils;
import com.lornelix.dits.utils.MessageEntityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeFactory;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 消息处理实现：消息实体与XML(及JSON)文本的转换，以及消息实体的构建
 * <p>
 * The XML form, which transform scripts must emit:
 * 
 * <pre>
 * &lt;message&gt;
 *   &lt;header id="..." code="..." from="..." action="INSERT" created="2026-12-17T10:00:00.000Z"/&gt;
 *   &lt;row action="DELETE"&gt;                       (action only where it differs from the header's)
 *     &lt;field name="ID" type="4" size="10"&gt;1&lt;/field&gt;  (type: java.sql.Types code)
 *     &lt;field name="NAME" type="12" null="true"/&gt;        (a null value; an empty one has no marker)
 *     &lt;parent&gt;&lt;message&gt;...&lt;/message&gt;&lt;/parent&gt;       (nested parent messages)
 *     &lt;child&gt;&lt;message&gt;...&lt;/message&gt;&lt;/child&gt;         (nested child messages)
 *   &lt;/row&gt;
 * &lt;/message&gt;
 * </pre>
 * 
 * Stateless, so one instance is shared.
 */
public class MessageProcessorImpl implements MessageProcessor {

	@Override
	public String toMessageBytes(MessageEntity messageEntity) {
		return toMessageBytes(messageEntity, MessageFormat.XML);
	}

	@Override
	public String toMessageBytes(MessageEntity messageEntity, MessageFormat format) {
		Assert.notNull(messageEntity);
		try {
			// Only JSON is special-cased; every other value, null included, produces XML. A new
			// ObjectMapper is made on every call.
			if (format == MessageFormat.JSON) {
				return new ObjectMapper().writeValueAsString(toJsonTree(messageEntity));
			}
			Document doc = DocumentHelper.createDocument();
			writeXml(doc.addElement("message"), messageEntity);
			StringWriter out = new StringWriter();
			// A default OutputFormat; the UTF-8 setting only names the encoding in the XML
			// declaration, since the StringWriter collects characters, not bytes.
			OutputFormat outputFormat = new OutputFormat();
			outputFormat.setEncoding("UTF-8");
			XMLWriter writer = new XMLWriter(out, outputFormat);
			writer.write(doc);
			writer.close();
			return out.toString();
		} catch (IOException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * Fills one message element from the entity and recurses into each row's parent and child
	 * messages, each wrapped in its own parent or child element.
	 */
	private static void writeXml(Element message, MessageEntity entity) {
		MessageHeader header = entity.getHeader();
		Element headerElement = message.addElement("header");
		addAttribute(headerElement, "id", header.getMessageId());
		addAttribute(headerElement, "code", header.getMessageCode());
		addAttribute(headerElement, "from", header.getFrom());
		// A null default action leaves the attribute out, since addAttribute skips null values.
		addAttribute(headerElement, "action", header.getDefaultAction() == null ? null : header.getDefaultAction().name());
		addAttribute(headerElement, "created", CalendarUtils.toXmlDateTime(header.getCreateTime()));
		for (MessageDataItem item : entity.getDatas()) {
			Element row = message.addElement("row");
			// The row action is written only when it differs from the header's default; a null row
			// action under a non-null default also writes no attribute, because addAttribute drops
			// nulls.
			if (item.getAction() != header.getDefaultAction()) {
				addAttribute(row, "action", item.getAction() == null ? null : item.getAction().name());
			}
			// Fields follow the iteration order of the row's value map.
			for (Map.Entry<DataProperty, String> value : item.getValues().entrySet()) {
				Element field = row.addElement("field");
				addAttribute(field, "name", value.getKey().getPropertyName());
				addAttribute(field, "type", value.getKey().getValueType());
				addAttribute(field, "size", value.getKey().getValueSize());
				// A null value becomes null="true" with no text; an empty string becomes an
				// element with empty text, which readXml turns back into an empty string.
				if (value.getValue() == null) {
					field.addAttribute("null", "true");
				} else {
					field.setText(value.getValue());
				}
			}
			for (MessageEntity parent : item.getParents()) {
				writeXml(row.addElement("parent").addElement("message"), parent);
			}
			for (MessageEntity child : item.getChilds()) {
				writeXml(row.addElement("child").addElement("message"), child);
			}
		}
	}

	/**
	 * Skips null values, so optional header, type and size entries simply do not appear; other
	 * values are written via toString, e.g. an Integer type 4 as "4".
	 */
	private static void addAttribute(Element element, String name, Object value) {
		if (value != null) {
			element.addAttribute(name, value.toString());
		}
	}

	/**
	 * Builds nested maps and lists for Jackson, with LinkedHashMap keeping keys in insertion
	 * order. Unlike the XML form, nulls are written as JSON nulls and every row carries its
	 * action, even when it matches the header's.
	 */
	private static Map<String, Object> toJsonTree(MessageEntity entity) {
		MessageHeader header = entity.getHeader();
		Map<String, Object> headerTree = new LinkedHashMap<String, Object>();
		headerTree.put("id", header.getMessageId());
		headerTree.put("code", header.getMessageCode());
		headerTree.put("from", header.getFrom());
		headerTree.put("action", header.getDefaultAction() == null ? null : header.getDefaultAction().name());
		headerTree.put("created", CalendarUtils.toXmlDateTime(header.getCreateTime()));
		List<Object> rows = new ArrayList<Object>();
		for (MessageDataItem item : entity.getDatas()) {
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			row.put("action", item.getAction() == null ? null : item.getAction().name());
			List<Object> fields = new ArrayList<Object>();
			for (Map.Entry<DataProperty, String> value : item.getValues().entrySet()) {
				Map<String, Object> field = new LinkedHashMap<String, Object>();
				field.put("name", value.getKey().getPropertyName());
				field.put("type", value.getKey().getValueType());
				field.put("size", value.getKey().getValueSize());
				field.put("value", value.getValue());
				fields.add(field);
			}
			row.put("fields", fields);
			List<Object> parents = new ArrayList<Object>();
			for (MessageEntity parent : item.getParents()) {
				parents.add(toJsonTree(parent));
			}
			row.put("parents", parents);
			List<Object> childs = new ArrayList<Object>();
			for (MessageEntity child : item.getChilds()) {
				childs.add(toJsonTree(child));
			}
			row.put("childs", childs);
			rows.add(row);
		}
		Map<String, Object> tree = new LinkedHashMap<String, Object>();
		tree.put("header", headerTree);
		tree.put("rows", rows);
		return tree;
	}

	@Override
	public MessageEntity fromMessageBytes(InputStream inputStream) throws MessageException {
		try {
			// The whole stream is read into memory first; the stream is not closed here.
			return fromMessageBytes(IOUtils.toByteArray(inputStream));
		} catch (IOException e) {
			throw new MessageException(String.format("读取消息失败: %s", e.getMessage()), e);
		}
	}

	@Override
	public MessageEntity fromMessageBytes(String xmlDocument) throws MessageException {
		Assert.notNull(xmlDocument);
		try {
			return fromMessageBytes(xmlDocument.getBytes("UTF-8"));
		} catch (IOException e) {
			throw new MessageException(e.getMessage(), e);
		}
	}

	@Override
	public MessageEntity fromMessageBytes(byte[] xmlData) throws MessageException {
		Assert.notNull(xmlData);
		try {
			SAXReader reader = new SAXReader();
			// Turns off external general and parameter entities, so the parser does not load them.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Element root = reader.read(new ByteArrayInputStream(xmlData)).getRootElement();
			// A root other than message fails here and, like any other error, is wrapped below.
			Assert.isTrue("message".equals(root.getName()), String.format("根元素(%s)不是message", root.getName()));
			return readXml(root, null);
		} catch (Throwable e) {
			throw new MessageException(String.format("解析消息失败: %s", e.getMessage()), xmlData, e);
		}
	}

	/**
	 * Builds one entity from a message element, with its owner set to the enclosing entity, or to
	 * null at the top level.
	 */
	private static MessageEntity readXml(Element message, MessageEntity owner) throws Exception {
		BaseMessageEntity entity = new BaseMessageEntity();
		entity.setOwner(owner);
		Element headerElement = message.element("header");
		Assert.notNull(headerElement, "消息缺少header");
		// When present, created is trimmed and parsed as an XML Schema dateTime; a missing
		// attribute leaves the create time null.
		String created = headerElement.attributeValue("created");
		entity.setHeader(new BaseMessageHeader(headerElement.attributeValue("id"), headerElement.attributeValue("code"),
				headerElement.attributeValue("from"), DataAction.fromName(headerElement.attributeValue("action")),
				created == null ? null : DatatypeFactory.newInstance().newXMLGregorianCalendar(created.trim()).toGregorianCalendar().getTime()));
		for (Object rowNode : message.elements("row")) {
			Element row = (Element) rowNode;
			BaseMessageDataItem item = new BaseMessageDataItem(entity);
			// The row action is set only when the attribute is present; otherwise the item keeps
			// whatever action it gets on construction.
			if (row.attributeValue("action") != null) {
				item.setAction(DataAction.fromName(row.attributeValue("action")));
			}
			Map<DataProperty, String> values = new LinkedHashMap<DataProperty, String>();
			for (Object fieldNode : row.elements("field")) {
				Element field = (Element) fieldNode;
				// Only the exact text true marks a null; any other or a missing null attribute
				// keeps the element text.
				values.put(new DataProperty(field.attributeValue("name"), toInteger(field.attributeValue("type")),
						toInteger(field.attributeValue("size"))), "true".equals(field.attributeValue("null")) ? null : field.getText());
			}
			item.setValues(values);
			for (Object parent : row.elements("parent")) {
				// A parent or child wrapper without a message element passes null into readXml,
				// and the resulting error is wrapped by fromMessageBytes.
				item.addParent(readXml(((Element) parent).element("message"), entity));
			}
			for (Object child : row.elements("child")) {
				item.addChild(readXml(((Element) child).element("message"), entity));
			}
			entity.addData(item);
		}
		return entity;
	}

	/**
	 * Blank or missing text gives null, and " 12 " gives 12; text that is not a number throws
	 * NumberFormatException.
	 */
	private static Integer toInteger(String text) {
		return StringUtils.hasText(text) ? Integer.valueOf(text.trim()) : null;
	}

	@Override
	public MessageEntity newMessage(MessageEntity parent, String messageCode, DataAction defaultAction,
			List<Map<DataProperty, String>> values, MessageConcatenationResolver resolver) {
		// Delegates with no message id and no sender.
		return newMessage(parent, null, null, defaultAction, messageCode, values, resolver);
	}

	/**
	 * A row's DataProperty.DATA_ACTION value becomes the row's action and is not kept among its
	 * values.
	 */
	@Override
	public MessageEntity newMessage(MessageEntity parent, String messageId, String from, DataAction defaultAction,
			String messageCode, List<Map<DataProperty, String>> values, MessageConcatenationResolver resolver) {
		try {
			// The owner is set to the given parent after conversion, so the new entity nests under
			// it.
			MessageEntity entity = MessageEntityUtils.convertToMessageEntity(values, messageCode, messageId, defaultAction, from);
			entity.setOwner(parent);
			for (MessageDataItem item : entity.getDatas()) {
				// Relies on the conversion returning BaseMessageDataItem rows; any other item type
				// would fail this cast.
				BaseMessageDataItem row = (BaseMessageDataItem) item;
				// The action is pulled out before the resolver runs, so the resolver sees the row
				// without its DATA_ACTION value.
				if (row.containsKey(DataProperty.DATA_ACTION.getPropertyName())) {
					row.setAction(DataAction.fromName(row.removeValue(DataProperty.DATA_ACTION)));
				}
				if (resolver != null) {
					resolver.resolveConcatenation(row);
				}
			}
			return entity;
		} catch (MessageException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public MessageEntity newMessage(Object domainObject, DataAction defaultAction) throws MessageException {
		return MessageEntityUtils.convertPojoToMessageEntity(domainObject, defaultAction);
	}

	@Override
	public MessageEntity newMessage(Object domainObject, String messageCode, DataAction defaultAction) throws MessageException {
		return newMessage(domainObject, messageCode, defaultAction, null);
	}

	@Override
	public MessageEntity newMessage(Object domainObject, DataAction defaultAction, MessageEntityBuildCallback callback)
			throws MessageException {
		return MessageEntityUtils.convertPojoToMessageEntity(domainObject, defaultAction, callback);
	}

	@Override
	public MessageEntity newMessage(Object domainObject, String messageCode, DataAction defaultAction,
			MessageEntityBuildCallback callback) throws MessageException {
		// The message code is written onto the header after conversion, replacing any code the
		// conversion set; the cast assumes a BaseMessageHeader.
		MessageEntity entity = MessageEntityUtils.convertPojoToMessageEntity(domainObject, defaultAction, callback);
		((BaseMessageHeader) entity.getHeader()).setMessageCode(messageCode);
		return entity;
	}
}
