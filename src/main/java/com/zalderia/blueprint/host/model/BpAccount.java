/*
 * Describes one account passed in by the host: user id and name, server ip, port and web url, a
 * watermark, an encryption flag, app server infos keyed by server id, and a free-form property
 * map. The constructors each fill a different subset and leave the rest at Java defaults.
 * makeRight strips a scheme prefix off serverIp, and validAccount reports whether a user id is
 * present.
 */
package com.zalderia.blueprint.host.model;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@WithoutProguard
public class BpAccount {
	public String name;
	public String userId;
	@Deprecated
	public List<String> tags;
	public String serverIp;
	public int serverPort;
	public String webServerUrl;
	public String[] waterMark;
	/**
	 * Stays false unless set through the constructor ending in a hostEncryption argument or the
	 * setter; the five-argument constructor with webServerUrl passes false explicitly.
	 */
	public boolean hostEncryption;
	//指明当前用户所属的app服务器集合
	public HashMap<String, BpAppServerInfo> serverInfos = new HashMap<>();
	//自定义属性
	public final Map<String,Object> properties = new HashMap<>();

	public static BpAccount newInstanceFromUserId(String userId){
		BpAccount account = new BpAccount();
		account.setUserId(userId);
		return account;
	}

	public BpAccount() {
		super();
	}

	/**
	 * Sets tags but leaves waterMark null and hostEncryption false.
	 */
	public BpAccount(String name, String userId, List<String> tags, String serverIp,
			int serverPort, String webServerUrl) {
		super();
		this.name = name;
		this.userId = userId;
		this.tags = tags;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.webServerUrl = webServerUrl;
	}

	public BpAccount(String name, String userId,  String serverIp,
			int serverPort, String webServerUrl) {
		this(name, userId,  serverIp, serverPort, webServerUrl,false);
	}


	public BpAccount(String name, String userId,  String serverIp,
			int serverPort, String webServerUrl,boolean hostEncryption) {
		super();
		this.name = name;
		this.userId = userId;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.webServerUrl = webServerUrl;
		this.hostEncryption=hostEncryption;
	}

	public BpAccount(String name, String userId, String serverIp, int serverPort) {
		super();
		this.name = name;
		this.userId = userId;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
	}

	/**
	 * The only constructor that sets waterMark; webServerUrl stays null here.
	 */
	public BpAccount(String name, String userId, String serverIp, int serverPort, String[] waterMark) {
		super();
		this.name = name;
		this.userId = userId;
		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.waterMark = waterMark;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getWebServerUrl() {
		return webServerUrl;
	}

	public void setWebServerUrl(String webServerUrl) {
		this.webServerUrl = webServerUrl;
	}

	public String[] getWaterMark() {
		return waterMark;
	}

	public void setWaterMark(String[] waterMark) {
		this.waterMark = waterMark;
	}



	public boolean isHostEncryption() {
		return hostEncryption;
	}

	public void setHostEncryption(boolean hostEncryption) {
		this.hostEncryption = hostEncryption;
	}

	/**
	 * 传过来的有可能是错误的格式，在这里更正
	 */
	public void makeRight() {
		if (!TextUtils.isEmpty(serverIp)) {
			if (serverIp.startsWith("http://")) {
				serverIp = serverIp.substring(7);
			}
			if (serverIp.startsWith("https://")) {
				serverIp = serverIp.substring(8);
			}
		}

	}

	@Override
	public String toString() {
		return "BpAccount{" +
				"name='" + name + '\'' +
				", userId='" + userId + '\'' +
				", tags=" + tags +
				", serverIp='" + serverIp + '\'' +
				", serverPort=" + serverPort +
				", webServerUrl='" + webServerUrl + '\'' +
				", waterMark=" + Arrays.toString(waterMark) +
				", hostEncryption=" + hostEncryption +
				", serverInfos=" + serverInfos +
				", properties=" + properties +
				'}';
	}

	/**
	 * True only for a non-null, non-empty userId; no other field is checked.
	 */
	public boolean validAccount() {
		return !TextUtils.isEmpty(userId);
	}

	/**
	 * setProperty and addProperty both put into the map, replacing any earlier value stored under
	 * the same key.
	 */
	public void setProperty(String key,Object value){
		this.properties.put(key,value);
	}

	public void addProperty(String key,Object value){
		this.properties.put(key,value);
	}

	public void setProperties(Map<String,Object> properties){
		// Every existing entry is dropped before copying; the argument must not be null, or putAll
		// throws after the map has already been cleared.
		this.properties.clear();
		this.properties.putAll(properties);
	}

	public void addProperties(Map<String,Object> properties){
		this.properties.putAll(properties);
	}

	public Object getProperty(String key){
		return this.properties.get(key);
	}

	/**
	 * Returns the final map itself, so changes made through it are seen by getProperty and
	 * toString.
	 */
	public Map<String, Object> getProperties() {
		return properties;
	}

	//******************server info ************************/
	public void addServerInfo(String serverId,BpAppServerInfo bpAppServerInfo){
		this.serverInfos.put(serverId,bpAppServerInfo);
	}

	/**
	 * Kept out of fastjson serialization; the result is the map's live key set, so it reflects
	 * later addServerInfo calls.
	 */
	@JSONField(serialize = false)
	public Set<String> getServerIds(){
		return this.serverInfos.keySet();
	}

	@JSONField(serialize = false)
	public BpAppServerInfo getServerInfo(String serverId){
		return this.serverInfos.get(serverId);
	}
}
