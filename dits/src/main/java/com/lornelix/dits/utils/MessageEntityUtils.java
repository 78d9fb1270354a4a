/*
 * Turns plain Java objects, arrays or collections of them, or lists of property maps into message
 * entities made of data items, and walks those entities with visitors. For objects,
 * convertPojoToMessageEntity builds a header, then convertPojoToMessageDataItem reads each
 * non-static field (preferring its getter) and then the remaining getters, turning values into
 * typed string properties or into nested parent or child messages through addConcatenationMessage,
 * which recurses back into convertPojoToMessageEntity. An optional MessageEntityBuildCallback
 * steers the build: it is tested with instanceof against several filter and resolver interfaces,
 * so one object can implement any subset of them. toSqlTypeFromClass maps Java value classes to
 * java.sql.Types codes when no annotation gives a type.
 */
package com.lornelix.dits.utils;

import com.lornelix.dits.anns.Concatenation;
import com.lornelix.dits.anns.ConcatenationType;
import com.lornelix.dits.anns.Message;
import com.lornelix.dits.anns.MessageProperty;
import com.lornelix.dits.message.BaseMessageDataItem;
import com.lornelix.dits.message.BaseMessageEntity;
import com.lornelix.dits.message.BaseMessageHeader;
import com.lornelix.dits.message.DataAction;
import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.message.MessageConcatenationResolver;
import com.lornelix.dits.message.MessageDataConcatenationFilter;
import com.lornelix.dits.message.MessageDataItem;
import com.lornelix.dits.message.MessageDataItemDataActionResolver;
import com.lornelix.dits.message.MessageDataItemPropertyFilter;
import com.lornelix.dits.message.MessageDataItemVisitor;
import com.lornelix.dits.message.MessageEntity;
import com.lornelix.dits.message.MessageEntityBuildCallback;
import com.lornelix.dits.message.MessageEntityVisitor;
import com.lornelix.dits.message.MessageException;
import com.lornelix.dits.message.MessageVisitor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Holds only static helpers; being abstract, it cannot be instantiated directly.
 */
public abstract class MessageEntityUtils {
	
	/**
	 * Visits a data item depth-first: every parent entity with its whole subtree first, then the
	 * item itself if the visitor handles data items, then every child entity. For an item with
	 * parent P and child C, the visitor sees P and its items before the item, and C after it.
	 */
	private static void doTraverseMessage(MessageDataItem dataItem, MessageVisitor visitor) throws MessageException {
		Assert.notNull(dataItem);
		Assert.notNull(visitor);
		for(MessageEntity parent : dataItem.getParents()) {
			doTraverseMessage(parent, visitor);
		}
		// A visitor implementing only MessageEntityVisitor still recurses through the items but
		// receives no item callbacks.
		if (visitor instanceof MessageDataItemVisitor) {
			((MessageDataItemVisitor) visitor).visitDataItem(dataItem);
		}
		for(MessageEntity child : dataItem.getChilds()) {
			doTraverseMessage(child, visitor);
		}
	}
	
	/**
	 * The entity is visited before its data items, so an entity callback always comes before the
	 * callbacks for that entity's items and their linked entities.
	 */
	private static void doTraverseMessage(MessageEntity entity, MessageVisitor visitor) throws MessageException {
		Assert.notNull(entity);
		Assert.notNull(visitor);
		if (visitor instanceof MessageEntityVisitor) {
			((MessageEntityVisitor) visitor).visitMessageEntity(entity);
		}
		for(MessageDataItem dataItem : entity.getDatas()) {
			doTraverseMessage(dataItem, visitor);
		}
	}
	
	/**
	 * Both arguments must be non-null, or Assert throws IllegalArgumentException.
	 */
	public static void traverseMessage(MessageEntity entity, MessageVisitor visitor) throws MessageException {
		doTraverseMessage(entity, visitor);
	}
	
	/**
	 * Delegates with allowLose set to true.
	 */
	public static void validateMessageDataItemExpectColumns(MessageEntity entity, List<DataProperty> expectColumns) throws MessageException {
		validateMessageDataItemExpectColumns(entity, expectColumns, true);
	}
	
	public static void validateMessageDataItemExpectColumns(MessageEntity entity, DataProperty[] expectColumns) throws MessageException {
		validateMessageDataItemExpectColumns(entity, expectColumns, true);
	}
	
	/**
	 * Requires a non-empty column list and at least one data item. Each item must have values, and
	 * every value key must appear among the expected columns; otherwise a MessageException naming
	 * the column is thrown. Keys are matched by DataProperty equality through the HashMap. On a
	 * match, the item's own key takes the expected column's value type and size, so this call also
	 * fills in typing on the message. Expected columns that are absent from an item are not
	 * reported.
	 */
	public static void validateMessageDataItemExpectColumns(MessageEntity entity, List<DataProperty> expectColumns, boolean allowLose) throws MessageException {
		Assert.notNull(entity);
		Assert.notEmpty(expectColumns);
		Assert.isTrue(entity.hasData(), "消息至少存在一个数据对象" );
		// Maps each column to itself, so a lookup by an equal key returns the expected instance
		// that carries the type and size; a duplicate column simply replaces the earlier entry.
		Map<DataProperty, DataProperty> tableColumnsMap = new HashMap<DataProperty, DataProperty>();
		for(DataProperty cln : expectColumns) { tableColumnsMap.put(cln, cln); }
		for(MessageDataItem dataItem : entity.getDatas()) {
			if (!dataItem.hasValues()) {
				throw new MessageException("消息格式不正确(缺少列数据)", entity);
			}
			for(DataProperty tCln : dataItem.getValues().keySet()) {
				boolean inCln = tableColumnsMap.containsKey(tCln);
				if (!inCln) {
					throw new MessageException(String.format("消息格式不正确，列(%s)不在限定的列表中。", tCln.getPropertyName()), entity);
				}
				// Mutates the DataProperty key object that the item's values map holds.
				tCln.setValueType(tableColumnsMap.get(tCln).getValueType());
				tCln.setValueSize(tableColumnsMap.get(tCln).getValueSize());
			}
		}
	}
	
	/**
	 * Arrays.asList wraps the array without copying, then the call delegates to the List form.
	 */
	public static void validateMessageDataItemExpectColumns(MessageEntity entity, DataProperty[] expectColumns, boolean allowLose) throws MessageException {
		Assert.notEmpty(expectColumns);
		validateMessageDataItemExpectColumns(entity, Arrays.asList(expectColumns), allowLose);
	}
	
	/**
	 * Builds the JavaBean accessor name from "is" for boolean or Boolean types and "get"
	 * otherwise, followed by the field name with its first letter upper-cased; for example, a
	 * boolean field active gives isActive. Returns null when ClassUtils finds no such no-arg
	 * method.
	 */
	private static Method findGetMethod(Class<?> pojoClazz, String fieldName, Class<?> fieldType) {
		Assert.notNull(pojoClazz);
		Assert.hasText(fieldName);
		Assert.notNull(fieldType);
		String startMethod = (fieldType.getName().equals("boolean") || fieldType.getName().equals( Boolean.class.getName())) ? "is" : "get";
		String getMethodName = startMethod + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
		return ClassUtils.getMethodIfAvailable(pojoClazz, getMethodName, new Class[0]);
	}
	
	/**
	 * Null values are skipped entirely, so no key appears for them. Otherwise SQLTypeUtils renders
	 * the value as a string for the SQL type, and it is stored under a DataProperty carrying that
	 * type.
	 */
	private static void addMessagePropertyValue(BaseMessageDataItem msgItem, Object pojo, String pname, Object fieldValue, int ptype) {
		Assert.notNull(msgItem);
		if (fieldValue != null) {
			Assert.hasText(pname);
			String pvalue = SQLTypeUtils.toStringValue(fieldValue, ptype);
			msgItem.putValue(new DataProperty(pname, ptype), pvalue);
		}
	}

	/**
	 * Builds a nested message for a concatenated value and links it to msgItem as a parent or a
	 * child. The nested header uses pcode as its code, an id made from pcode plus
	 * CalendarUtils.toID of the current time, the owner's sender and the item's action. Its items
	 * come from a recursive convertPojoToMessageEntity call with the same callback. The link is
	 * added only when the callback is a MessageDataConcatenationFilter that accepts it; otherwise
	 * the nested message is built and then dropped.
	 */
	private static void addConcatenationMessage(BaseMessageDataItem msgItem, Object pojo, String pcode, String pname, 
			String pfk, Object fieldValue, boolean parent, MessageEntityBuildCallback resolve) throws MessageException {
		Assert.notNull(msgItem);
		if (fieldValue != null) {
			// A parent link must resolve to a single object, because only one foreign-key value
			// can be copied; arrays and collections are accepted only for children.
			if ((fieldValue.getClass().isArray() || fieldValue instanceof Object[] || fieldValue instanceof Collection) && parent) {
				throw new MessageException("父级消息不能为数字或者集合类型。");
			}
			BaseMessageEntity cmsg = new BaseMessageEntity();
			cmsg.setHeader(new BaseMessageHeader(new StringBuilder(pcode).append(CalendarUtils.toID(new Date())).toString(), 
					pcode, msgItem.getOwner().getHeader().getFrom(), msgItem.getAction(), new Date()));
			cmsg.setOwner(msgItem.getOwner());
			convertPojoToMessageEntity(cmsg, null, fieldValue, msgItem.getAction(), msgItem.getOwner().getHeader().getFrom(), resolve);
			if (parent) {
				Assert.hasText(pname, "如果为Parent级联消息时，name属性不能为空");
				Assert.hasText(pfk, "如果为Parent级联消息时，fk属性不能为空");
				// Reads the fk property from the first nested data item. For example, name deptId
				// with fk id copies the parent's id value into this item under deptId. The
				// property is written even if the filter later rejects the parent link.
				String pfkValue = cmsg.getDatas()[0].getValues().get(new DataProperty(pfk));
				Assert.notNull(pfkValue, String.format("外键(%s)关联父消息属性(%s)数据不能为null", pname, pfk));
				msgItem.putValue(pname, pfkValue);
				boolean concatenation = false;
				if (resolve != null && (resolve instanceof MessageDataConcatenationFilter)) {
					concatenation = ((MessageDataConcatenationFilter) resolve).accept(pojo, msgItem, cmsg, new DataProperty(pname), true);
				}
				if (concatenation) {
					msgItem.addParent(cmsg);
				}
			} else {
				boolean concatenation = false;
				if (resolve != null && (resolve instanceof MessageDataConcatenationFilter)) {
					concatenation = ((MessageDataConcatenationFilter) resolve).accept(pojo, msgItem, cmsg, new DataProperty(pname), false);
				}
				if (concatenation) {
					msgItem.addChild(cmsg);
				}
			}
		}
	}

	/**
	 * Resolves one field. It reads the field directly; if a getter exists, it takes annotations
	 * from the getter when the field has none, re-reads the value through the getter, and records
	 * the getter name so the method pass skips it. The value then becomes a plain property or,
	 * under Concatenation, a nested message.
	 */
	private static void resolveFieldMessagePropertyValue(BaseMessageDataItem msgItem, Object pojo, 
			Field field, Set<String> ignoredMethodNames, MessageEntityBuildCallback resolve) throws MessageException {
		Assert.notNull(msgItem);
		MessageProperty msgp = field.getAnnotation(MessageProperty.class);
		Concatenation msgm = field.getAnnotation(Concatenation.class);
		// A member may carry MessageProperty or Concatenation but not both; the check is repeated
		// once getter annotations are considered.
		Assert.isTrue(msgp == null || msgm == null, String.format("[属性:%s]不能同时注解MessageProperty和Concatenation", field.getName()));
		String pcode = field.getName();
		Object fieldValue = null;
		boolean oldAccessible = field.isAccessible();
		field.setAccessible(true);
		try {
			fieldValue = field.get(pojo);
		} catch (Throwable e) {
			throw new MessageException(e.getMessage(), e);
		} finally {
			field.setAccessible(oldAccessible);
		}
		
		// When both exist, the getter's value replaces the raw field value.
		Method gMethod = findGetMethod(pojo.getClass(), field.getName(), field.getType());// 尝试检测get方法是否有值
		if (gMethod != null) { // 如果get方法存在
			if (msgp == null && msgm == null) {
				msgp = gMethod.getAnnotation(MessageProperty.class);
				msgm = gMethod.getAnnotation(Concatenation.class);
			}
			Assert.isTrue(msgp == null || msgm == null, String.format("[方法:%s()]不能同时注解MessageProperty和Concatenation", gMethod.getName()));
			gMethod.setAccessible(true);
			try {
				fieldValue = gMethod.invoke(pojo);
			} catch (Throwable e) {
				throw new MessageException(e.getMessage(), e);
			} finally {
				field.setAccessible(oldAccessible);
			}
			// This set is shared with the method filter in convertPojoToMessageDataItem, so a
			// getter already handled through its field is not read a second time.
			ignoredMethodNames.add(gMethod.getName());
		}
		
		if (msgm == null) {
			if (fieldValue != null) {
				// Without an annotation, the type comes from the runtime class of the value, and
				// unmapped classes stay VARCHAR.
				int ptype = Types.VARCHAR;
				if (msgp != null) { //如果有注解
					// A blank annotation name falls back to the field name.
					pcode = msgp.name().trim().length() > 0 ? msgp.name().trim() : pcode;
					ptype = msgp.type();
					
					boolean ignored = msgp.ignore();
					if (resolve != null && (resolve instanceof MessageDataItemPropertyFilter)) {
						// A property filter callback can only drop a property; it cannot
						// re-include one that is marked ignore.
						ignored = ignored || !((MessageDataItemPropertyFilter) resolve).accept(fieldValue, msgItem.getOwner(), new DataProperty(pcode, ptype));
					}
					if (ignored) return;
				} else {
					ptype = toSqlTypeFromClass(fieldValue.getClass(), ptype);
				}
				addMessagePropertyValue(msgItem, pojo, pcode, fieldValue, ptype);
			}
		} else {
			if (msgm.ignore()) return;
			pcode = msgm.code().trim().length() > 0 ? msgm.code().trim() : pcode;
			String pname = msgm.name().trim();
			String pfk = msgm.fk().trim();
			// When fk is blank, the foreign-key property has the same name as the link property.
			pfk = pfk.length() > 0 ? pfk : pname;
			addConcatenationMessage(msgItem, pojo, pcode, pname, pfk, fieldValue, msgm.type() == ConcatenationType.Parent, resolve);
		}
	}
	
	/**
	 * Handles a getter chosen by the method pass of convertPojoToMessageDataItem, and returns at
	 * once for methods that take parameters. The property name is the method name without a get or
	 * is prefix, with its first letter lower-cased; for example, getUserName gives userName. A
	 * null result stores nothing, because addMessagePropertyValue and addConcatenationMessage both
	 * skip null values.
	 */
	protected static void resolveFieldMessagePropertyValue(BaseMessageDataItem msgItem, Object pojo, 
			Method method, MessageEntityBuildCallback resolve) throws MessageException {
		Assert.notNull(msgItem);
		MessageProperty msgp = method.getAnnotation(MessageProperty.class);
		Concatenation msgm = method.getAnnotation(Concatenation.class);
		Assert.isTrue(msgp == null || msgm == null, String.format("[%s]不能同时注解MessageProperty和Concatenation", method.getName()));
		Object fieldValue = null;
		boolean oldAccessible = method.isAccessible();
		try {
			if (method.getParameterTypes().length > 0) return;
			fieldValue = method.invoke(pojo);
		} catch (Throwable e) {
			throw new MessageException(e.getMessage(), e);
		} finally {
			method.setAccessible(oldAccessible);
		}
		String pcode = method.getName();
		pcode = pcode.startsWith("get") ?  pcode.substring("get".length()) : (pcode.startsWith("is") ? pcode.substring("is".length()) : pcode);
		pcode = pcode.substring(0, 1).toLowerCase() + pcode.substring(1);
		if (msgm == null) {
			int ptype = Types.VARCHAR;
			if (msgp != null) { //如果有注解
				pcode = msgp.name().trim().length() > 0 ? msgp.name().trim() : pcode;
				ptype = msgp.type();
				
				boolean ignored = msgp.ignore();
				if (resolve != null && (resolve instanceof MessageDataItemPropertyFilter)) {
					ignored = ignored || !((MessageDataItemPropertyFilter) resolve).accept(fieldValue, msgItem.getOwner(), new DataProperty(pcode, ptype));
				}
				if (ignored) return;
			} else {
				ptype = toSqlTypeFromClass(fieldValue != null ? fieldValue.getClass() : null, ptype);
			}
			addMessagePropertyValue(msgItem, pojo, pcode, fieldValue, ptype);
		} else {
			if (msgm.ignore()) return;
			pcode = msgm.code().trim().length() > 0 ? msgm.code().trim() : pcode;
			String pname = msgm.name().trim();
			String pfk = msgm.fk().trim();
			pfk = pfk.length() > 0 ? pfk : pname;
			addConcatenationMessage(msgItem, pojo, pcode, pname, pfk, fieldValue, msgm.type() == ConcatenationType.Parent, resolve);
		}
	}
	
	/**
	 * Creates one data item for one object. A MessageDataItemDataActionResolver callback may give
	 * the item its own action when that differs from the header default. Fields of the user class
	 * and its superclasses are handled first, so ignoredMethodNames is filled before the method
	 * pass. Errors inside the reflection callbacks are wrapped in IllegalArgumentException and
	 * rewrapped as MessageException. A MessageConcatenationResolver callback receives the finished
	 * item last.
	 */
	protected static MessageDataItem convertPojoToMessageDataItem(final BaseMessageEntity msg, final Object pojo, final MessageEntityBuildCallback resolver) throws MessageException {
		final BaseMessageDataItem dataItem = new BaseMessageDataItem(msg);
		if (resolver != null && (resolver instanceof MessageDataItemDataActionResolver)) {
			DataAction action = ((MessageDataItemDataActionResolver) resolver).resolveDataAction(pojo, msg);
			if (action != null && action != msg.getHeader().getDefaultAction()) dataItem.setAction(action);
		}
		final Set<String> ignoredMethodNames = new LinkedHashSet<String>();
		// Without this entry, getClass would match the get-prefix rule and be read as a property.
		ignoredMethodNames.add("getClass");
		try {
			ReflectionUtils.doWithFields(ClassUtils.getUserClass(pojo), new ReflectionUtils.FieldCallback() {
				@Override
				public void doWith(Field field) throws IllegalArgumentException, IllegalAccessException {
					try {
						resolveFieldMessagePropertyValue(dataItem, pojo, field, ignoredMethodNames, resolver);
					} catch (Throwable e) {
						throw new IllegalArgumentException(e);
					}
				}
			}, new ReflectionUtils.FieldFilter() {
				@Override
				public boolean matches(Field field) {
					return !Modifier.isStatic(field.getModifiers());
				}
			});
			// Methods are taken from the runtime class, while the field pass uses the user class
			// from ClassUtils.getUserClass.
			ReflectionUtils.doWithMethods(pojo.getClass(), new ReflectionUtils.MethodCallback() {
				@Override
				public void doWith(Method method) throws IllegalArgumentException, IllegalAccessException {
					try {
						resolveFieldMessagePropertyValue(dataItem, pojo, method, resolver);
					} catch (Throwable e) {
						throw new IllegalArgumentException(e);
					}
				}
			}, new ReflectionUtils.MethodFilter(){
				@Override
				public boolean matches(Method method) {
					boolean result = false;
					String fname = method.getName();
					// A method qualifies only if it is public, non-static, not already consumed
					// through a field, and named with a get or is prefix.
					if (!Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers()) && !ignoredMethodNames.contains(fname)) { 
						result = fname.startsWith("get");
						if (result) fname = fname.substring("get".length());
						else {
							result = fname.startsWith("is");
							if (result) fname = fname.substring("is".length());
							else {
								result = false;
							}
						}
						if (result) {
							fname = fname.toLowerCase();
							// Also skips a getter when dataItem.containsKey reports its
							// lower-cased remainder, for example name for getName.
							result = !dataItem.containsKey(fname);
						}
					}
					return result;
				}
			});
		} catch(Throwable e) {
			throw new MessageException(e.getMessage(), e);
		}
		if (resolver != null && (resolver instanceof MessageConcatenationResolver)) {
			((MessageConcatenationResolver) resolver).resolveConcatenation(dataItem);
		}
		return dataItem;
	}
	
	/**
	 * Shared builder for top-level and nested messages. It accepts one object, an array or a
	 * collection; a container must be non-empty, and each element must be assignable to the user
	 * class of the first. When msg is null, a new entity and header are created; nested calls pass
	 * a prepared entity, so its header is kept. A null action becomes GET.
	 */
	private static MessageEntity convertPojoToMessageEntity(BaseMessageEntity msg, String messageIdOrVersion, Object pojo, 
			DataAction action, String from, MessageEntityBuildCallback actionResolver) throws MessageException {
		if(pojo == null) {
			throw new MessageException("转成消息结构体的Java对象不能为空");
		}
		LinkedList<Object> objects = new LinkedList<Object>();
		if (ObjectUtils.isArray(pojo) || pojo instanceof Object[] || pojo instanceof Collection) {
			// CollectionUtils.arrayToList also boxes primitive arrays into a list.
			Collection<Object> elements = (ObjectUtils.isArray(pojo) || pojo instanceof Object[]) ? (Collection<Object>) CollectionUtils.arrayToList(pojo) : (Collection<Object>)pojo;
			objects.addAll(elements);
		} else {
			objects.add(pojo);
		}
		if (objects.size() == 0) {
			throw new MessageException("转成消息结构体的Java数组或集合至少需要一个元素");
		}
		// The first element fixes the class. For example, [Order, SubOrder] passes when SubOrder
		// extends Order, while [SubOrder, Order] fails the assignability check on the second
		// element.
		Class<?> pojoUserClazz = ClassUtils.getUserClass(objects.get(0).getClass());

		action = action == null ? DataAction.GET : action;
		if (msg == null) {
			msg = new BaseMessageEntity();
			Message clazzMsg = AnnotationUtils.findAnnotation(pojoUserClazz, Message.class);
			// The code comes from a Message annotation found on the class or its supertypes,
			// falling back to the class name when the annotation is absent or its code is blank. A
			// blank id is replaced by the code followed by CalendarUtils.toID of the current time.
			String pcode = clazzMsg != null ? clazzMsg.code() : pojoUserClazz.getName();
			pcode = pcode.trim().length() > 0 ? pcode : pojoUserClazz.getName();
			messageIdOrVersion = StringUtils.hasText(messageIdOrVersion) ? messageIdOrVersion : new StringBuilder(pcode).append(CalendarUtils.toID(new Date())).toString();
			msg.setHeader(new BaseMessageHeader(messageIdOrVersion, pcode, from, action));
		}
		for(Object obj : objects) {
			Assert.isAssignable(pojoUserClazz, obj.getClass(), "转成消息结构体的JAVA数组或者集合必须为相同元素");
			msg.addData(convertPojoToMessageDataItem(msg, obj, actionResolver));
		}
		return msg;
	}
	
	public static int toSqlTypeFromClass(Class<?> type)
	{
		return toSqlTypeFromClass(type, Types.VARCHAR);
	}
	
	/**
	 * Maps boxed and primitive Java types to java.sql.Types codes and returns defaultType for null
	 * or unmapped classes. Only boxed Boolean keeps an INTEGER, BIGINT or SMALLINT default:
	 * Boolean with a VARCHAR default gives BOOLEAN, and with an INTEGER default gives INTEGER.
	 * BigInteger maps to BIGINT, and Byte and byte map to BIT.
	 */
	public static int toSqlTypeFromClass(Class<?> type, int defaultType) {
		int result = defaultType;
		if (type == null) {
			return result;
		}
		if (type.equals( Boolean.class)) {
			result = Types.BOOLEAN;
			if (defaultType == Types.INTEGER || defaultType == Types.BIGINT || defaultType == Types.SMALLINT)
				result = defaultType;
		} else if (type.equals( Integer.class)) {
			result = Types.INTEGER;
		} else if (type.equals( Long.class)) {
			result = Types.BIGINT;
		} else if (type.equals( Short.class)) {
			result = Types.SMALLINT;
		} else if (type.equals( Double.class)) {
			result = Types.DOUBLE;
		} else if (type.equals( Float.class)) {
			result = Types.FLOAT;
		} else if (type.equals( BigInteger.class)) {
			result = Types.BIGINT;
		} else if (type.equals( BigDecimal.class)) {
			result = Types.DECIMAL;
		} else if (type.equals( Character.class)) {
			result = Types.CHAR;
		} else if (type.equals( String.class)) {
			result = Types.VARCHAR;
		} else if (type.equals( Number.class)) {
			result = Types.NUMERIC;
		} else if (type.equals( Byte.class)) {
			result = Types.BIT;
		} else if (type.getName().equals( "boolean")) {
			result = Types.BOOLEAN;
		} else if (type.getName().equals( "int")) {
			result = Types.INTEGER;
		} else if (type.getName().equals( "double")) {
			result = Types.DOUBLE;
		} else if (type.getName().equals( "float")) {
			result = Types.FLOAT;
		} else if (type.getName().equals( "long")) {
			result = Types.BIGINT;
		} else if (type.getName().equals( "short")) {
			result = Types.SMALLINT;
		} else if (type.getName().equals( "char")) {
			result = Types.CHAR;
		} else if (type.getName().equals( "byte")) {
			result = Types.BIT;
		}
		return result;
	}
	
	/**
	 * These overloads pass null for the arguments they lack, so the id is generated, the action
	 * defaults to GET, and no callback is used unless one is given.
	 */
	public static MessageEntity convertPojoToMessageEntity(Object pojo, DataAction defaultAction) throws MessageException {
		return convertPojoToMessageEntity(null, null, pojo, defaultAction, null, null);
	}
	
	public static MessageEntity convertPojoToMessageEntity(Object pojo, DataAction defaultAction, String from) throws MessageException {
		return convertPojoToMessageEntity(null, null, pojo, defaultAction, from, null);
	}
	
	public static MessageEntity convertPojoToMessageEntity(Object pojo, String messageIdOrVersion, DataAction defaultAction, String from) throws MessageException {
		return convertPojoToMessageEntity(null, messageIdOrVersion, pojo, defaultAction, from, null);
	}
	
	public static MessageEntity convertPojoToMessageEntity(Object pojo, DataAction defaultAction,MessageEntityBuildCallback resolver)  throws MessageException {
		return convertPojoToMessageEntity(null, null, pojo, defaultAction, null, resolver);
	}

	public static MessageEntity convertPojoToMessageEntity(Object pojo, DataAction defaultAction, String from, MessageEntityBuildCallback resolver)  throws MessageException {
		return convertPojoToMessageEntity(null, null, pojo, defaultAction, from, resolver);
	}
	
	public static MessageEntity convertPojoToMessageEntity(Object pojo, String messageIdOrVersion, DataAction defaultAction, String from, MessageEntityBuildCallback resolver) throws MessageException {
		return convertPojoToMessageEntity(null, messageIdOrVersion, pojo, defaultAction, from, resolver);
	}
	
	/**
	 * Builds a message straight from property maps, one data item per map, without reflection. The
	 * list and the code must be non-empty, and the id and action default as in object conversion.
	 * Each map goes to its item through setValues.
	 */
	public static MessageEntity convertToMessageEntity(List<Map<DataProperty, String>> datas, String messageCode, String messageIdOrVersion, DataAction action, String from) throws MessageException {
		Assert.notEmpty(datas);
		Assert.hasText(messageCode);
		BaseMessageEntity msg = new BaseMessageEntity();
		messageIdOrVersion = StringUtils.hasText(messageIdOrVersion) ? messageIdOrVersion : new StringBuilder(messageCode).append(CalendarUtils.toID(new Date())).toString();
		action = action == null ? DataAction.GET : action;
		msg.setHeader(new BaseMessageHeader(messageIdOrVersion, messageCode, from, action));
		for(Map<DataProperty, String> data : datas) {
			BaseMessageDataItem dItem = new BaseMessageDataItem(msg);
			dItem.setValues(data);
			msg.addData(dItem);
		}
		return msg;
	}
	
	public static MessageEntity convertToMessageEntity(List<Map<DataProperty, String>> datas, String messageCode, DataAction action) throws MessageException {
		return convertToMessageEntity(datas, messageCode, null, action, null);
	}
	
	public static MessageEntity convertToMessageEntity(List<Map<DataProperty, String>> datas, String messageCode) throws MessageException {
		return convertToMessageEntity(datas, messageCode, null, null, null);
	}
	
}
