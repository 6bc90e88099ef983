/*
 * Plain data holder for a task: app and task ids, an immediately flag, overtime, result and
 * rollback result strings, a finish flag, timestamps, and three child-task lists. The static
 * EasyIO maps only the scalar fields to and from a database row, storing the two booleans as 1 or
 * 0. The three ChildTaskInfo lists are neither written nor read by EasyIO, so they are lost on a
 * save and load through it. Schema.columns starts with "pid", which has no field here, so a cursor
 * given to fromCursor must return pid first and then the other nine columns in the listed order.
 */
package com.zalderia.blueprint.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalderia.blueprint.util.IDatabaseDAO;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@WithoutProguard
public class TaskInfo {

	public String appId;

	public String taskId;
	/**
	 * These three lists stay null until set, and EasyIO never persists them.
	 */
	public List<ChildTaskInfo> childTaskInfoList;
	public List<ChildTaskInfo> finishChildTaskInfoList;
	public List<ChildTaskInfo> rollbackChildTaskInfoList;
	/**
	 * Defaults to false, which toContentValues writes as 0.
	 */
	public boolean immediately = false;
	/**
	 * Starts at -1 unless set, and this value is stored and read back unchanged.
	 */
	public long overtime = -1;
	public String result;
	public String rollbackResult;
	public boolean isFinish;
	public long createTime; 
	public long finishTime; 
	
	public String getAppId() {
		return appId;
	}
	
	public List<ChildTaskInfo> getChildTaskInfoList() {
		return childTaskInfoList;
	}
	public long getCreateTime() {
		return createTime;
	}
	public List<ChildTaskInfo> getFinishChildTaskInfoList() {
		return finishChildTaskInfoList;
	}
	public long getFinishTime() {
		return finishTime;
	}
	public long getOvertime() {
		return overtime;
	}
	public String getResult() {
		return result;
	}
	public List<ChildTaskInfo> getRollbackChildTaskInfoList() {
		return rollbackChildTaskInfoList;
	}
	public String getRollbackResult() {
		return rollbackResult;
	}
	public String getTaskId() {
		return taskId;
	}
	public boolean isFinish() {
		return isFinish;
	}
	public boolean isImmediately() {
		return immediately;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public void setChildTaskInfoList(List<ChildTaskInfo> childTaskInfoList) {
		this.childTaskInfoList = childTaskInfoList;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}
	public void setFinishChildTaskInfoList(
			List<ChildTaskInfo> finishChildTaskInfoList) {
		this.finishChildTaskInfoList = finishChildTaskInfoList;
	}
	public void setFinishTime(long finishTime) {
		this.finishTime = finishTime;
	}
	public void setImmediately(boolean immediately) {
		this.immediately = immediately;
	}
	public void setOvertime(long overtime) {
		this.overtime = overtime;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public void setRollbackChildTaskInfoList(
			List<ChildTaskInfo> rollbackChildTaskInfoList) {
		this.rollbackChildTaskInfoList = rollbackChildTaskInfoList;
	}
	public void setRollbackResult(String rollbackResult) {
		this.rollbackResult = rollbackResult;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	

	@WithoutProguard
	public static final IDatabaseDAO.IEasyDBIO<TaskInfo> EasyIO = new IDatabaseDAO.IEasyDBIO<TaskInfo>(){

		@Override
		public void fromCursor(Cursor cursor, TaskInfo object) {
			if (object == null) {
				return;
			}
			object.setAppId(cursor.getString(Schema.columnIndex.get("appId")));
			object.setTaskId(cursor.getString(Schema.columnIndex.get("taskId")));
			// Only a stored 1 reads as true; 0, or any other value such as 2, becomes false.
			object.setImmediately(cursor.getInt(Schema.columnIndex.get("immediately"))==1);
			object.setOvertime(cursor.getLong(Schema.columnIndex.get("overtime")));
			object.setResult(cursor.getString(Schema.columnIndex.get("result")));
			object.setRollbackResult(cursor.getString(Schema.columnIndex.get("rollbackResult")));
			object.setFinish(cursor.getInt(Schema.columnIndex.get("isFinish"))==1);
			object.setCreateTime(cursor.getLong(Schema.columnIndex.get("createTime")));
			object.setFinishTime(cursor.getLong(Schema.columnIndex.get("finishTime")));
		}

		// pid is not put into values, so an insert built from these values gives no pid.
		@Override
		public void toContentValues(ContentValues values, TaskInfo object) {
			if (object == null) {
				return;
			}
			values.put("appId", object.getAppId());
			values.put("taskId", object.getTaskId());
			// Booleans are written as 1 or 0 to match the equality check against 1 in fromCursor.
			values.put("immediately", object.isImmediately()?1:0);
			values.put("overtime", object.getOvertime());
			values.put("result", object.getResult());
			values.put("rollbackResult", object.getRollbackResult());
			values.put("isFinish", object.isFinish()?1:0);
			values.put("createTime", object.getCreateTime());
			values.put("finishTime", object.getFinishTime());
		}
	};
	
	/**
	 * The empty body makes an anonymous subclass of EasyDBIOArray that overrides nothing.
	 */
	public static final IDatabaseDAO.IEasyDBIOArray<TaskInfo> EasyIOArray = new IDatabaseDAO.EasyDBIOArray<TaskInfo>(){};

	public static class Schema{
		
		public static final Map<String, Integer> columnIndex = new HashMap<String, Integer>();

		/**
		 * pid takes index 0, which shifts every mapped field by one: appId is read at 1, and
		 * finishTime at 9.
		 */
		public static final String[] columns = {
			"pid", 
			"appId", 
			"taskId", 
			"immediately", 
			"overtime", 
			"result",
			"rollbackResult", 
			"isFinish", 
			"createTime", 
			"finishTime"
			};
		static{
			// Runs once at class load, so columnIndex is complete before any fromCursor call.
			for(int i = 0;i<columns.length;i++){
				columnIndex.put(columns[i], i);
			}
		}
	}
}
