/*
 * Builds request URLs, POST form entities and cache-key "condition codes" in one shared singleton,
 * and signs the URL parameters with a salted MD5 "encryptCode". Set root and suffix, then call
 * init to reset the per-request state. After that, add parameters with setUrl and setEntity, and
 * call getUrl last so the signature covers every key-value pair added. The condition code is built
 * separately: setConditionCodeParam first, then setConditionCode, then getConditionCode.
 */
package com.wj.manager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 地址串管理类
 */
public class UrlManager {

	private static UrlManager urlManager;
	public String root="";//连接地址
	public String suffix="";//连接后加的特殊字串
	private String url;//连接串
	private String conditionCode;//条件串
	private HttpEntity entity;//实体
	private List<NameValuePair> params;//连接参数表(Post方式)
	private Map<String, String> httpParams;//URL参数表(用于生成encryptCode)

	public static UrlManager getInstance(){
		if(urlManager==null) urlManager=new UrlManager();
		return urlManager;
	}

	public void init(){
		// Every field below is overwritten, so state from the previous request is cleared; init
		// must run before any setter, or params and httpParams are null.
		url=root;
		conditionCode="";
		entity=null;
		params=new ArrayList<NameValuePair>();
		httpParams=new HashMap<String, String>();
	}

	/**
	 * 设置URL(每个参数间加&)
	 * @param key 键
	 * @param val 值
	 */
	public void setUrl(String key, String val) {
		if(!CommonManager.isNotEmpty(key)) key="";
		if(!CommonManager.isNotEmpty(val)) val="";
		//url
		if(CommonManager.isNotEmpty(url)){
			// A url still equal to root has no parameters yet, so no "&" is written. With root
			// "a?", the calls (k,v) then (x,y) give "a?k=v&x=y".
			if(url.equals(root)){
				url+=setUtf8(key)+"="+setUtf8(val);
			}else{
				url+="&"+setUtf8(key)+"="+setUtf8(val);
			}
		}
		// The signature map keeps raw, unencoded values. A repeated key appears twice in the url
		// but only once here, with the last value.
		httpParams.put(key, val);
	}

	/**
	 * 设置URL (传参方式:例如,http://www.baidu.com/HotLine002/+小米+yq_zfb<br/>
	 * 下面输入的"小米"和"yq_zfb"将按先后顺序设置)
	 * @param data 传参
	 */
	public void setUrl(String[] data){
		if(CommonManager.isNotEmpty(data)){
			for (String string : data) {
				// Values are URL-encoded and appended in order with no separator between them.
				url+=setUtf8(string);
			}
		}
	}

	/**
	 * 获得URL(附加encryptCode参数)
	 * @return URL
	 */
	public String getUrl(){
		// The signature is computed over the parameters already present, then added as a parameter
		// itself. Each call appends to url again, so each call extends the same string.
		setUrl("encryptCode", getHttpConditionCode());
		if(CommonManager.isNotEmpty(suffix)){
			url+=suffix;
		}
		return url;
	}

	/**
	 * 获得实体
	 * @return 实体
	 */
	public HttpEntity getEntity(){
		// With no form fields, the previous entity is returned, which is null right after init.
		if(!params.isEmpty()){
			try {
				entity = new UrlEncodedFormEntity(params, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return entity;
	}

	/**
	 * 设置实体(Post方式)
	 * @param key 键
	 * @param val 值
	 */
	public void setEntity(String key,String val){
		params.add(new BasicNameValuePair(key, val));
	}

	/**
	 * 设置条件串参数
	 * @param method 0:get,否则post
	 * @param mode 0:xml,否则json
	 */
	public void setConditionCodeParam(int method,int mode){
		// For example, method 0, mode 1 and root "R" give "get-json-R".
		if(method==0)conditionCode+="get-";
		else conditionCode+="post-";
		if(mode==0) conditionCode+="xml-";
		else conditionCode+="json-";
		conditionCode+=root;
	}

	/**
	 * 设置条件串(每个参数间加&)
	 * @param key 键
	 * @param val 值
	 */
	public void setConditionCode(String key, String val) {
		if(CommonManager.isNotEmpty(conditionCode)){
			if(conditionCode.equals(root)){
				conditionCode+=setUtf8(key)+"="+setUtf8(val);
			}else{
				conditionCode+="&"+setUtf8(key)+"="+setUtf8(val);
			}
		}
	}

	/**
	 * 设置条件串(传参方式,按先后顺序追加)
	 * @param data 传参
	 */
	public void setConditionCode(String[] data){
		if(data!=null){
			for (String string : data) {
				conditionCode+=setUtf8(string);
			}
		}
	}

	/**
	 * 获得条件串(用于:获得下一次同样条件请求数据)
	 * @return 条件串
	 */
	public String getConditionCode(){
		// suffix is appended to the stored string itself, so each call adds it again.
		if(CommonManager.isNotEmpty(suffix)){
			conditionCode+=suffix;
		}
		return conditionCode;
	}

	/**
	 * 汉字转成utf-8(应对服务器数据接收);传出"%对应的编码"
	 * @param data 待转汉字
	 * @return 转换后汉字
	 */
	public String setUtf8(String data){
		try {
			// Null or empty input is returned unchanged.
			if(CommonManager.isNotEmpty(data)){
				data=URLEncoder.encode(data,"utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 汉字转成gbk(应对服务器数据接收);传出"%对应的编码"
	 * @param data 待转汉字
	 * @return 转换后汉字
	 */
	public String setGbk(String data){
		try {
			if(CommonManager.isNotEmpty(data)){
				data=URLEncoder.encode(data,"gbk");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 将参数按键排序拼接后加密,获得校验串
	 * @return 校验串
	 */
	public String getHttpConditionCode(){
		// Keys are sorted so the signature does not depend on insertion order: {b=2, a=1} yields
		// "a=1&b=2" after replaceFirst drops the leading "&". An empty map yields "".
		List<String> p_name = new ArrayList<String>(httpParams.keySet());
		Collections.sort(p_name);
		StringBuilder sb = new StringBuilder();
		if(CommonManager.isNotEmpty(p_name)){
			for(String key:p_name){
				sb.append("&").append(key).append("=").append(httpParams.get(key));
			}
		}
		String param=sb.toString().replaceFirst("&", "");
		return UrlManager.myMd5(param);
	}

	//加盐后进行MD5加密
	public static String myMd5(String data){
		// A fixed salt string is prefixed before hashing through CommonManager.MD5Encode; null or
		// empty input is returned as is.
		data = CommonManager.isNotEmpty(data) ? CommonManager.MD5Encode("YOUR_SIGN_SALT" + data) : data;
		return data;
	}
}
