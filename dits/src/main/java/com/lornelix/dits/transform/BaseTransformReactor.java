/*
 * Renders FreeMarker templates to turn a message entity into text and can parse that text back
 * into a message and check its columns. initContext must run before use: it builds a new shared
 * Configuration and compiles the bundled default script template against it. Each transform is
 * wrapped in a callback task and run through ExtendsExecution, whose alias objects also appear in
 * the template data model. Failures during transform and validation are rethrown as
 * TransformException carrying a message entity.
 */
package com.lornelix.dits.transform;

import com.lornelix.dits.ConfigurableBean;
import com.lornelix.dits.exts.ExtendsExecution;
import com.lornelix.dits.message.DataProperty;
import com.lornelix.dits.message.MessageEntity;
import com.lornelix.dits.message.MessageException;
import com.lornelix.dits.message.MessageProcessor;
import com.lornelix.dits.utils.MessageEntityUtils;
import com.lornelix.dits.utils.ReturnExecutionCallback;

import freemarker.ext.beans.BeansWrapper;
import freemarker.ext.beans.MapModel;
import freemarker.template.Configuration;
import freemarker.template.ObjectWrapper;
import freemarker.template.Template;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.springframework.util.Assert;

public class BaseTransformReactor implements TransformReactor, ConfigurableBean {

	/**
	 * Name given to the compiled default template; it is only a label for FreeMarker, not a
	 * resource path.
	 */
	private static final String PUBLISH_SCRIPT_TEMPLATE = "default_script_template";

	/**
	 * Shared configuration for the default template and every transform script. It starts
	 * non-null, so isAlreadyInit is true even before initContext; finiContext sets it to null and
	 * initContext replaces it.
	 */
	private Configuration transformCfg = new Configuration();

	/**
	 * Compiled by initContext from the bundled resource; null before that and after finiContext.
	 */
	private Template defaultScriptTemplate;

	/**
	 * Must be set before initContext, which asserts it; supplies the template alias objects and
	 * runs each transform task.
	 */
	private ExtendsExecution extendsExecution;
	
	/**
	 * Parses rendered text back into a MessageEntity; defaults to the shared INSTANCE unless the
	 * setter replaces it.
	 */
	private MessageProcessor messageProcessor = MessageProcessor.INSTANCE;

	public void setMessageProcessor(MessageProcessor messageProcessor) {
		this.messageProcessor = messageProcessor;
	}

	public void setExtendsExecution(ExtendsExecution extendsExecution) {
		this.extendsExecution = extendsExecution;
	}

	/**
	 * Renders the default template with a single root key, fields, holding the given list. Any
	 * failure, including the template being null because initContext has not run, becomes an
	 * IllegalStateException.
	 */
	@Override
	public String getDefaultScriptContent(List<DataProperty> tableFields) {
		Writer swr = new StringWriter();
		try {
			Map<String, Object> rootMap = new HashMap<String, Object>(1);
			rootMap.put("fields", tableFields);
			defaultScriptTemplate.process(rootMap, swr);
		} catch (Throwable e) {
			throw new IllegalStateException(String.format("获取缺省脚本失败：%s",
					e.getMessage()), e);
		}
		return swr.toString();
	}

	/**
	 * Resolved relative to the package of the runtime class, so a subclass in another package
	 * looks for its own copy; subclasses may override this to supply another template.
	 */
	protected InputStream getDefaultScriptTemplateInputStream() {
		return getClass().getResourceAsStream("dits-pstmp.ftl");
	}

	/**
	 * Builds a fresh Configuration before compiling, so the default template and later transform
	 * scripts share the new instance. The reader and the stream are both closed whether or not
	 * compiling succeeds.
	 */
	private void loadDefaultPublishScript() {
		transformCfg = new Configuration();
		InputStream is = getDefaultScriptTemplateInputStream();
		InputStreamReader isr = new InputStreamReader(is);
		try {
			defaultScriptTemplate = new Template(PUBLISH_SCRIPT_TEMPLATE, isr,
					transformCfg);
		} catch (Throwable e) {
			throw new IllegalStateException(String.format("初始化默认脚本模板失败:%s",
					e.getMessage()), e);
		} finally {
			IOUtils.closeQuietly(isr);
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * True whenever a Configuration is present; it does not check that the default template was
	 * loaded.
	 */
	@Override
	public boolean isAlreadyInit() {
		return transformCfg != null;
	}

	/**
	 * Because transformCfg starts non-null, the first call also runs finiContext. Tear-down
	 * happens before the assertions, so a missing ExtendsExecution or MessageProcessor leaves the
	 * reactor cleared and isAlreadyInit false. The load holds the class-wide lock that finiContext
	 * also takes.
	 */
	@Override
	public void initContext() {
		if (isAlreadyInit()) {
			finiContext();
		}
		
		Assert.notNull(extendsExecution);
		Assert.notNull(messageProcessor);

		synchronized (BaseTransformReactor.class) {
			loadDefaultPublishScript();
		}
	}

	/**
	 * Compiles a script against the current shared configuration; a null script is treated as
	 * empty and renders to empty text. Compile errors become IllegalStateException.
	 */
	private Template getTransformTemplateFromScriptContent(String scriptContent) {
		Reader reader = new StringReader(scriptContent == null ? "" : scriptContent);
		try {
			return new Template("转换脚本", reader, transformCfg);
		} catch (Throwable e) {
			throw new IllegalStateException(e.getMessage(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Builds the template data model. Aliases in the empty namespace go to the top level, others
	 * sit under their namespace name: with alias fmt in "" and fmt in util, a template can use
	 * both fmt and util.fmt. SOURCE, header and rows are put last, so they overwrite any alias of
	 * the same name. The result is wrapped read-only.
	 */
	private Object packTransformRootMap(MessageEntity entity)
			throws ClassNotFoundException {

		Map<String, Object> rootMap = new LinkedHashMap<String, Object>();
		for (String namespace : extendsExecution.getExtendsAliasNamespaces()) {
			Map<String, Object> aliasMap = extendsExecution.getExtendsAliasObjects(namespace);
			if (namespace.length() == 0) {
				for (Map.Entry<String, Object> tempEntry : aliasMap.entrySet()) {
					rootMap.put(tempEntry.getKey(), tempEntry.getValue());
				}
			} else {
				rootMap.put(namespace, new MapModel(aliasMap,
						(BeansWrapper) ObjectWrapper.BEANS_WRAPPER));
			}
		}
		try {
			rootMap.put("SOURCE", entity);
			rootMap.put("header", ObjectWrapper.BEANS_WRAPPER.wrap(entity
					.getHeader()));
			rootMap.put("rows", entity.getDatas());
		} catch (Throwable e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return Collections.unmodifiableMap(rootMap);
	}

	/**
	 * Clears the configuration and default template under the class-wide lock; until initContext
	 * runs again, getDefaultScriptContent fails.
	 */
	@Override
	public void finiContext() {
		synchronized (BaseTransformReactor.class) {
			transformCfg = null;
			defaultScriptTemplate = null;
		}
	}

	/**
	 * Runs rendering as a task inside ExtendsExecution; any failure there, including script
	 * compile or render errors, becomes a TransformException holding the source entity but not the
	 * script.
	 */
	@Override
	public StringBuffer transform(String scriptContent, MessageEntity messageEntity) throws TransformException {
		Assert.notNull(messageEntity);
		TransformExtendsLibraryTask task = new TransformExtendsLibraryTask(
				this, scriptContent, messageEntity);
		try {
			return extendsExecution.executeInExtends(task);
		} catch (Throwable e) {
			throw new TransformException(String.format("转换时发生错误: %s",
					e.getMessage()), messageEntity, e);
		}
	}

	/**
	 * Renders, then parses the text into a new entity. A TransformException from rendering passes
	 * through unchanged; only parse failures are wrapped here, and those also record the script.
	 */
	@Override
	public MessageEntity transform(MessageEntity entity, String scriptContent)
			throws TransformException {
		StringBuffer buffer = transform(scriptContent, entity);
		try {
			return messageProcessor.fromMessageBytes(buffer.toString());
		} catch (Throwable e) {
			throw new TransformException(e.getMessage(), entity,
					scriptContent, e);
		}
	}

	/**
	 * Checks in order: the transformed message must have row data, then MessageEntityUtils checks
	 * it against expectColumns with allowLose passed on. A column failure is reported with the
	 * transformed message attached, not the source.
	 */
	@Override
	public MessageEntity validateTransformMessageEntity(
			MessageEntity sourceMsg, String scriptContent,
			List<DataProperty> expectColumns, boolean allowLose)
			throws TransformException {

		Assert.notEmpty(expectColumns);
		Assert.notNull(sourceMsg);

		MessageEntity targetMsg = transform(sourceMsg, scriptContent);

		if (!targetMsg.hasData()) {
			throw new TransformException(
					"转换后的消息格式不正确(缺少行数据)，不能接收入库。", sourceMsg,
					scriptContent);
		}

		try {
			MessageEntityUtils.validateMessageDataItemExpectColumns(targetMsg,
					expectColumns, allowLose);
		} catch (MessageException e) {
			throw new TransformException(String.format("转换校验时发生错误:%s",
					e.getMessage()), targetMsg, e);
		}

		return targetMsg;
	}

	/**
	 * Defaults allowLose to true.
	 */
	@Override
	public MessageEntity validateTransformMessageEntity(
			MessageEntity sourceMsg, String scriptContent,
			List<DataProperty> expectColumns) throws TransformException {
		Assert.notEmpty(expectColumns);
		return validateTransformMessageEntity(sourceMsg, scriptContent,
				expectColumns, true);
	}

	/**
	 * Defaults allowLose to true; the four-argument array overload asserts the array is non-empty
	 * and views it as a list.
	 */
	@Override
	public MessageEntity validateTransformMessageEntity(
			MessageEntity sourceMsg, String scriptContent,
			DataProperty[] expectColumns) throws TransformException {
		return validateTransformMessageEntity(sourceMsg, scriptContent,
				expectColumns, true);
	}

	@Override
	public MessageEntity validateTransformMessageEntity(
			MessageEntity sourceMsg, String scriptContent,
			DataProperty[] expectColumns, boolean allowLose)
			throws TransformException {

		Assert.notEmpty(expectColumns);

		return validateTransformMessageEntity(sourceMsg, scriptContent,
				Arrays.asList(expectColumns), allowLose);
	}

	/**
	 * Carries the reactor, script and entity so that compiling and rendering run when
	 * ExtendsExecution invokes callback; each call compiles the script afresh.
	 */
	public static class TransformExtendsLibraryTask
			implements
				ReturnExecutionCallback<StringBuffer> {

		private final BaseTransformReactor reactor;

		private final MessageEntity msgEntity;

		private final String templateText;

		public TransformExtendsLibraryTask(BaseTransformReactor reactor,
				String template, MessageEntity msgEntity) {
			this.templateText = template;
			this.msgEntity = msgEntity;
			this.reactor = reactor;
		}

		@Override
		public StringBuffer callback() {
			try {
				Template template = reactor.getTransformTemplateFromScriptContent(templateText);
				StringWriter swr = new StringWriter();
				template.process(reactor.packTransformRootMap(msgEntity), swr);
				// Returns the writer's own buffer rather than a copy.
				return swr.getBuffer();
			} catch (Throwable e) {
				throw new IllegalStateException(e.getMessage(), e);
			}
		}

	}

}
