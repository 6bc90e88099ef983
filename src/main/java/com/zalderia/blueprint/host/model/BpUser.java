/*
 * Keeps all user data in one properties map: each typed getter and setter reads or writes the
 * entry under one of the KEY_ constants, and toString and toJsonObject both render that map, so
 * the JSON keys are those constant strings. newInstanceOfHostUser copies every field of a host
 * object converted to JSON, then writes the name, id and header url over it.
 */
package com.zalderia.blueprint.host.model;

import android.net.Uri;
import android.text.TextUtils;

import com.zalderia.blueprint.util.JsonUtil;
import com.zalderia.blueprint.util.WithoutProguard;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

@WithoutProguard
public final class BpUser implements Serializable, JsonUtil.IToJsonObject {

	/**
	 * KEY_COMPANY, KEY_POSITION, KEY_BRANCH_PATH and KEY_ROLES have no typed accessors here; their
	 * values are reached through getProperty.
	 */
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_NAME = "userName";
	public static final String KEY_HEADER_URL = "headerUrl";
	public static final String KEY_BRANCH_PATH = "branchPath";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_MOBILE = "mobile";
	public static final String KEY_COMPANY = "company";
	public static final String KEY_DEPARTMENT = "department";
	public static final String KEY_POSITION = "position";
	public static final String KEY_TELEPHONE = "telephone";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_ROLES = "roles";

	//自定义属性
	public final Map<String,Object> properties = new HashMap<>();

	public static BpUser newInstanceOfHostUser(Object hostUser, String userName, String userId, Uri headerUrl){
		BpUser bpUser = null;
		// A null host object gives a null result, not an empty user.
		if(hostUser != null){
			final JSONObject hostUserJsonObj = JsonUtil.toJSONObject(hostUser);
			bpUser = new BpUser(hostUserJsonObj);
			// These writes run after the copy, so they override any userName or userId the host
			// object carried; a null headerUrl leaves a copied header url in place.
			bpUser.setName(userName);
			bpUser.setUserId(userId);
			bpUser.setHeaderUrl(headerUrl);
		}
		return bpUser;
	}

	public BpUser() {
	}

	public BpUser(String userId, String name) {
		setUserId(userId);
		setName(name);
	}

	public BpUser(JSONObject hostUser){
		Map<String,Object> properties = JsonUtil.toMap(hostUser);
		// A null map from JsonUtil.toMap leaves this user with no properties instead of failing.
		if(properties != null) {
			this.properties.putAll(properties);
		}
	}

	public String getUserId() {
		// The stored value must be a String or this cast throws ClassCastException; a missing key
		// gives null, and the same holds for each String getter below.
		return (String)getProperty(KEY_USER_ID);
	}

	public void setUserId(String userId) {
		setProperty(KEY_USER_ID,userId);
	}

	public String getName() {
		return (String)getProperty(KEY_NAME);
	}

	public void setName(String name) {
		setProperty(KEY_NAME,name);
	}

	/**
	 * Always null, and setTags stores nothing, so tags never enter the properties map.
	 */
	@Deprecated
	public List<String> getTags() {
		//android端暂不支持userTags
		return null;
	}

	@Deprecated
	public void setTags(List<String> tags) {
		//android端暂不支持userTags
	}

	public void setHeaderUrl(Uri uri) {
		// A null uri is ignored, so it cannot clear a header url already stored.
		if(uri != null) {
			setProperty(KEY_HEADER_URL, uri.toString());
		}
	}

	public Uri getHeaderUrl() {
		String url = (String)getProperty(KEY_HEADER_URL);
		// A missing or empty stored url gives null rather than an empty Uri.
		if(!TextUtils.isEmpty(url)){
			return Uri.parse(url);
		}
		return null;
	}

	public String getEmail() {
		return (String)getProperty(KEY_EMAIL);
	}
	public void setEmail(String email) {
		setProperty(KEY_EMAIL,email);
	}

	public String getMobile() {
		return (String)getProperty(KEY_MOBILE);
	}

	public void setMobile(String mobile) {
		setProperty(KEY_MOBILE,mobile);
	}

	public String getDepartment() {
		return (String)getProperty(KEY_DEPARTMENT);
	}

	public void setDepartment(String department) {
		setProperty(KEY_DEPARTMENT,department);
	}

	public String getTelephone() {
		return (String)getProperty(KEY_TELEPHONE);
	}

	public void setTelephone(String telephone) {
		setProperty(KEY_TELEPHONE,telephone);
	}

	public String getAddress() {
		return (String)getProperty(KEY_ADDRESS);
	}

	public void setAddress(String address) {
		setProperty(KEY_ADDRESS, address);
	}

	public void setProperty(String key,Object value){
		this.properties.put(key,value);
	}

	public void addProperty(String key,Object value){
		this.properties.put(key,value);
	}

	public void setProperties(Map<String,Object> properties){
		// Cleared first, then refilled from the argument, so any key absent from it, including
		// userId and userName, is lost.
		this.properties.clear();
		this.properties.putAll(properties);
	}

	public void addProperties(Map<String,Object> properties){
		this.properties.putAll(properties);
	}

	public Object getProperty(String key){
		return this.properties.get(key);
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	@Override
	public String toString() {
		return JsonUtil.toJSONString(properties);
	}

	@Override
	public JSONObject toJsonObject() {
		return JsonUtil.toJSONObject(properties);
	}

}
