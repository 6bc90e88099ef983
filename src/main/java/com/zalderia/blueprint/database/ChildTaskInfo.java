package com.zalderia.blueprint.database;

import com.zalderia.blueprint.util.WithoutProguard;

/**
 * One step of a background task (TaskInfo): its id, what it does (JSON text), its result and
 * whether it has finished.
 */
@WithoutProguard
public class ChildTaskInfo {

	public String taskId;

	public String data;

	public String result;

	public boolean isFinish;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public boolean isFinish() {
		return isFinish;
	}

	public void setFinish(boolean isFinish) {
		this.isFinish = isFinish;
	}
}
