/*
 * A Parcelable record for one stored resource or partition, holding ids, names, owner, mime type,
 * size, path, md5, optional raw content, timestamps and a status. The upload task reads size and
 * status from query results and passes commit results on unchanged. writeToParcel and the Parcel
 * constructor must handle the fields in the same order and with the same types, because a parcel
 * carries no field names.
 */
package com.zalderia.blueprint.remoteresource.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalderia.blueprint.util.WithoutProguard;

import java.util.Arrays;

@WithoutProguard
public class ResourceInfo  implements Parcelable {
	/**
	 * The upload task counts only this status as stored; any other value, STATUS_DELETE included,
	 * is treated as absent.
	 */
	public static final int STATUS_NORMAL = 0;
	public static final int STATUS_DELETE = 1;

	public long id;
	public String resourceId;
	public String fileName;//原始文件名
	public String systemFileName;//系统生成文件名
	public String userUniId;
	public String mimeType;
	/**
	 * Byte length. For partitions, these sizes are summed to find the resume point.
	 */
	public long size;
	public String filePath;
	public String md5;
	/**
	 * Raw bytes, which may be null. toString prints every byte, and the parcel carries the whole
	 * array.
	 */
	public byte[] content;
	public long createTime;
	public long updateTime;
	/**
	 * Holds one of the STATUS constants. The int default of 0 equals STATUS_NORMAL.
	 */
	public int status;



	public ResourceInfo() {
	}

	public byte[] getContent() {
		return content;
	}

	public long getCreateTime() {
		return createTime;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public long getId() {
		return id;
	}

	public String getMd5() {
		return md5;
	}

	public String getMimeType() {
		return mimeType;
	}

	public String getResourceId() {
		return resourceId;
	}

	public long getSize() {
		return size;
	}

	public int getStatus() {
		return status;
	}

	public String getSystemFileName() {
		return systemFileName;
	}

	public long getUpdateTime() {
		return updateTime;
	}

	public String getUserUniId() {
		return userUniId;
	}
	

	public void setContent(byte[] content) {
		this.content = content;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setSystemFileName(String systemFileName) {
		this.systemFileName = systemFileName;
	}

	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}

	public void setUserUniId(String userUniId) {
		this.userUniId = userUniId;
	}



	@Override
	public String toString() {
		return "ResourceInfo{" +
				"id=" + id +
				", resourceId='" + resourceId + '\'' +
				", fileName='" + fileName + '\'' +
				", systemFileName='" + systemFileName + '\'' +
				", userUniId='" + userUniId + '\'' +
				", mimeType='" + mimeType + '\'' +
				", size=" + size +
				", filePath='" + filePath + '\'' +
				", md5='" + md5 + '\'' +
				", content=" + Arrays.toString(content) +
				", createTime=" + createTime +
				", updateTime=" + updateTime +
				", status=" + status +
				'}';
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(id);
		parcel.writeString(resourceId);
		parcel.writeString(fileName);
		parcel.writeString(systemFileName);
		parcel.writeString(userUniId);
		parcel.writeString(mimeType);
		parcel.writeLong(size);
		parcel.writeString(filePath);
		parcel.writeString(md5);
		parcel.writeByteArray(content);
		parcel.writeLong(createTime);
		parcel.writeLong(updateTime);
		parcel.writeInt(status);
	}

	/**
	 * Android uses this static CREATOR to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<ResourceInfo> CREATOR = new Parcelable.Creator<ResourceInfo>() {

		@Override
		public ResourceInfo createFromParcel(Parcel source) {
			return new ResourceInfo(source);
		}

		@Override
		public ResourceInfo[] newArray(int size) {
			return new ResourceInfo[size];
		}

	};

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. createByteArray returns
	 * null when null content was written.
	 */
	public ResourceInfo(Parcel source) {
		id = source.readLong();
		resourceId = source.readString();
		fileName = source.readString();
		systemFileName = source.readString();
		userUniId = source.readString();
		mimeType = source.readString();
		size = source.readLong();
		filePath = source.readString();
		md5 = source.readString();
		content = source.createByteArray();
		createTime = source.readLong();
		updateTime = source.readLong();
		status = source.readInt();
	}
}
