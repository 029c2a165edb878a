/*
 * Runs in the background to upload each attachment listed in a JSON array, send it to OCR and
 * record one result per file, reporting through the page cache of the given page id. doTask walks
 * the entries in order. For each one it builds an /importfile/<lastModified>/<name> path, uploads
 * the temp-cached stream to attachment storage, and reads the stored copy back for OcrServiceImpl.
 * It then hands the OCR answer to dealOcrResult, which picks a bank handler by keyword and calls
 * its ToDeal method reflectively. Progress rises by a fixed step per uploaded file and is held
 * below 100 until the results are stored under resultJson.
 */
package kd.tmc.bei.formplugin.detail;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.tmc.bei.business.ocr.impl.OcrServiceImpl;
import kd.tmc.bei.common.bean.DealResultBean;
import kd.tmc.bei.common.bean.OcrTransDetailBean;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class TransDetailFileTask implements Runnable {
	private static final Log logger = LogFactory.getLog(TransDetailFileTask.class);
	private String pageId;
	private String dataJson;

	public TransDetailFileTask(String pageId, String dataJson) {
		this.pageId = pageId;
		this.dataJson = dataJson;
	}

	@Override
	public void run() {
		doTask();
	}

	private void doTask() {
		PageCache pageCache = new PageCache(this.pageId);
		// Each element is used as a map with name, url (the temp-file cache key) and lastModified
		// entries.
		List<Object> attachmentData = (List<Object>)JSON.parseObject(this.dataJson, List.class);

		TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		FileService fs = FileServiceFactory.getAttachmentFileService();

		StringBuilder sb = new StringBuilder();
		OcrServiceImpl osi = new OcrServiceImpl();
		List<DealResultBean> results = new ArrayList(10);
		int progress = 0;
		int interval = 0;
		// For an empty list the step stays 0 and the loop does nothing, so only progress 100 is
		// written and resultJson is never set.
		if (attachmentData.size() > 0) {
			interval = getInterval(attachmentData.size());
		}
		for (int i = 0; i < attachmentData.size(); i++) {
			Object object = attachmentData.get(i);
			DealResultBean result = new DealResultBean();
			Map map = (Map)object;
			// The builder is reused across files, so it is emptied before each path is built.
			if (sb.length() != 0) {
				sb.delete(0, sb.length());
			}
			String name = (String)map.get("name");
			result.setFileName(name);
			try {
				InputStream ins = tempFileCache.getInputStream((String)map.get("url"));
				Throwable uploadError = null;
				try {
					String lastModified = String.valueOf(map.get("lastModified"));
					// Both parts are checked before the path is built, so neither can add a
					// separator or step out of /importfile. A rejected file goes to the outer
					// catch and is reported as an upload failure.
					if (!isPathSegment(lastModified) || !isPathSegment(name)) {
						throw new IllegalArgumentException("invalid file name: " + name);
					}
					sb.append("/").append("importfile").append("/")
							.append(lastModified).append("/").append(name);
					String path = sb.toString();
					logger.info("文件path" + path);
					result.setFileURL(path);
					FileItem fi = new FileItem(path, path, ins);
					logger.info("文件pathfi" + fi);
					String upload = fs.upload(fi);

					logger.info("文件upload" + upload);
					try {
						// OCR reads the stored copy by the path the upload returned, not the
						// temp-cache stream.
						InputStream insnew = fs.getInputStream(upload);
						Throwable ocrError = null;
						try {
							OcrTransDetailBean transDetailBean = osi.getTransDetailBean(insnew, String.valueOf(i));

							logger.info("文件" + name + "请求id:" + transDetailBean.getRequestId());

							result.setRequestId(transDetailBean.getRequestId());

							dealOcrResult(transDetailBean, result);
						} catch (Throwable error) {
							ocrError = error;
							throw error;
						} finally {
							if (insnew != null) {
								if (ocrError != null) {
									try {
										insnew.close();
									} catch (Throwable closeError) {
										ocrError.addSuppressed(closeError);
									}
								} else {
									insnew.close();
								}
							}
						}
					} catch (Exception fileError) {
						result.setStatus("F");
						result.addFailureReason(ResManager.loadKDString("未成功解析：%s。", "TransDetailFileTask_0", "tmc-bei-formplugin",
								fileError));
						logger.error(fileError);
					}
					// With 3 files the step of 33 gives 33, 66, 99. With 1 file the step of 100 is
					// clamped to 99, so 100 is reported only after the results are stored.
					progress += interval;
					if (progress >= 100) {
						progress = 99;
					}
					pageCache.put("progress", String.valueOf(progress));
				} catch (Throwable error) {
					uploadError = error;
					throw error;
				} finally {
					if (ins != null) {
						if (uploadError != null) {
							try {
								ins.close();
							} catch (Throwable closeError) {
								uploadError.addSuppressed(closeError);
							}
						} else {
							ins.close();
						}
					}
				}
			} catch (Exception ex) {
				result.setStatus("F");
				result.setFailureReason(ResManager.loadKDString("%s上传失败", "TransDetailFileTask_1", "tmc-bei-formplugin", name));
				logger.error(ex);
			}
			results.add(result);
		}
		// resultJson is written before the final progress of 100, so a reader waiting for 100
		// finds the results already in place.
		if (results.size() > 0) {
			String resultJson = JSON.toJSONString(results);
			logger.info("返回json:" + resultJson);
			pageCache.put("resultJson", resultJson);
		}
		progress = 100;
		pageCache.put("progress", String.valueOf(progress));
	}

	/**
	 * Returns false for a segment containing / or \, or equal to . or ..; null is accepted.
	 */
	private static boolean isPathSegment(String segment) {
		if (segment == null) {
			return true;
		}
		return !segment.contains("/") && !segment.contains("\\")
				&& !".".equals(segment) && !"..".equals(segment);
	}

	/**
	 * 100 is divided by count to two decimals with HALF_UP, then truncated by intValue. 3 files
	 * give 33.33, so the step is 33, and 7 files give 14.29, so it is 14. Any count above 100
	 * gives below 1 (101 gives 0.99), so the step is 0 and progress stays 0 until the end.
	 */
	private int getInterval(int count) {
		BigDecimal interval = BigDecimal.valueOf(100.0D).divide(new BigDecimal(count), 2, RoundingMode.HALF_UP);

		return interval.intValue();
	}

	/**
	 * A non-zero error code records the OCR description as the failure; otherwise the data text is
	 * matched against the enabled OCR bank settings. The result ends as S unless something set it
	 * to F, in which case the pre-validation text is set instead.
	 */
	private void dealOcrResult(OcrTransDetailBean ocrTransDetailBean, DealResultBean result) {
		int errorCode = ocrTransDetailBean.getErrorCode();
		if (errorCode == 0) {
			String jsonString = ocrTransDetailBean.getData().toString();
			logger.info("识别结果数据：" + jsonString);
			Map<Object, DynamicObject> settings =
					TmcDataServiceHelper.loadFromCache("bei_ocrbankstate_set", "name,keyword,execlasspath",
							new QFilter[] { new QFilter("enable", "=", "1") });

			boolean isNotFound = true;
			for (Map.Entry<Object, DynamicObject> entry : settings.entrySet()) {
				DynamicObject setting = entry.getValue();

				// A setting matches when its keyword occurs in the OCR data. Its class is loaded
				// by name and created with its no-arg constructor, and its public
				// ToDeal(OcrTransDetailBean, DealResultBean) is invoked to fill the result. The
				// loop breaks only after a successful call, so a failing handler marks F and the
				// next matching setting is still tried. Any match, even a failed one, suppresses
				// the not-found message.
				if (jsonString.contains(setting.getString("keyword"))) {
					try {
						isNotFound = false;
						Class<?> clazz = Class.forName(setting.getString("execlasspath"));
						Method method = clazz.getMethod("ToDeal", new Class[] { OcrTransDetailBean.class,
								DealResultBean.class });
						Object bankDeal = clazz.newInstance();
						method.invoke(bankDeal, new Object[] {ocrTransDetailBean, result });
						break;
					} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException |
							 IllegalAccessException | InvocationTargetException e) {
						result.setStatus("F");
						result.addFailureReason(ResManager.loadKDString("调用%s执行类异常。", "TransDetailFileTask_2","tmc-bei-formplugin",
								setting.getString("name")));
						logger.error("调用" + setting.getString("name") + "执行类异常:" + e);
					}
				}
			}
			if (isNotFound) {
				result.setStatus("F");
				result.addFailureReason(ResManager.loadKDString("未确定文件的银行类别，请检查文件或修改文件识别配置。",
						"TransDetailFileTask_3", "tmc-bei-formplugin", new Object[0]));
			}
		} else {
			result.setStatus("F");
			result.addFailureReason(ocrTransDetailBean.getDescription());
			logger.error("json errorcode:" + errorCode);
			logger.error("json descriptinon:" + ocrTransDetailBean.getDescription());
		}
		// ToDeal may itself set F; any other status, including none, becomes S.
		if (!"F".equals(result.getStatus())) {
			result.setStatus("S");
		} else {
			result.setPreValidate(ResManager.loadKDString("未检验", "LeadInCheck_5", "tmc-bei-formplugin", new Object[0]));
		}
	}
}
