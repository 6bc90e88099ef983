/*
 * Keeps one controller per user and server, each with a single worker thread, so tasks queued on
 * it run strictly one after another. executeTask builds a TaskInfo with buildTask, saves it, arms
 * an optional timeout and hands runTask to the worker. runTask uploads each step's behaviour
 * record through uploadRecord, stops at the first failure, undoes finished steps with rollback,
 * and saves the task again. The callback is answered once, by whichever of the timeout and the
 * worker gets there first.
 */
package com.zalderia.blueprint.background;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalderia.blueprint.database.ChildTaskInfo;
import com.zalderia.blueprint.database.DataModelStore;
import com.zalderia.blueprint.database.TaskInfo;
import com.zalderia.blueprint.datamanager.AppDB;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.remoteresource.protocol.model.UpBehaviorDataResponse;
import com.zalderia.blueprint.storage.DBController;
import com.zalderia.blueprint.storage.GuidController;
import com.zalderia.blueprint.syncmanager.UploaderController;
import com.zalderia.blueprint.util.ContextUtil;
import com.zalderia.blueprint.util.ExceptionHandler;
import com.zalderia.blueprint.util.LantuFileLocationConfig;
import com.zalderia.blueprint.util.LogUtil;
import com.zalderia.blueprint.util.inter.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a user's background tasks on one server, one task at a time in the order given. A task
 * is a list of steps, each a behaviour record to upload (as uploadBehaviorData does) and,
 * optionally, the record that undoes it:
 * <pre>
 * {taskId?, immediately, overtime?, tasks:[{taskId?, behavior:{...}, rollback:{...}?}, ...]}
 * </pre>
 * The steps run in order. When one fails, the finished ones are undone in reverse order (their
 * rollback records uploaded) and the task fails. Each task is kept in the user's _taskInfo table
 * with its result.
 */
public class BackgroundTaskController {

    public static final String TABLE = "_taskInfo";

    /**
     * Columns in TaskInfo.Schema order.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (pid INTEGER PRIMARY KEY AUTOINCREMENT, appId TEXT, taskId TEXT UNIQUE, immediately INTEGER, "
            + "overtime INTEGER, result TEXT, rollbackResult TEXT, isFinish INTEGER, createTime INTEGER, "
            + "finishTime INTEGER)";

    /**
     * Keyed by userId&serverId, with a null serverId counted as empty, so null and "" share a
     * controller.
     */
    public static final Map<String, BackgroundTaskController> instances = new HashMap<>();

    public static synchronized BackgroundTaskController getInstance(String userId, String serverId) {
        String key = userId + "&" + (serverId == null ? "" : serverId);
        BackgroundTaskController controller = instances.get(key);
        if (controller == null) {
            controller = new BackgroundTaskController(userId, serverId);
            instances.put(key, controller);
        }
        return controller;
    }

    public final String userId;
    public final String serverId;
    /**
     * One thread per controller: tasks of one user and server never overlap, while other
     * controllers run in parallel.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A daemon timer, so pending timeouts do not keep the process alive. It is shared by every
     * task of this controller.
     */
    public final Timer overtimeTimer = new Timer("bp-task-overtime", true);

    public BackgroundTaskController(String userId, String serverId) {
        this.userId = userId;
        this.serverId = serverId;
    }

    /**
     * Queues the task. The callback (may be null) gets onSuccess with the task's result
     * {taskId, success, results:[...]} or onError; when overtime (ms) is set and passes first, it
     * gets onError and the task goes on without it.
     *
     * @throws IllegalArgumentException when the input has no steps
     */
    public void executeTask(JSONObject input, String appIdWithDomainServer, final Callback<Object> callback) {
        // buildTask throws before anything is saved or scheduled, so a task with no steps leaves
        // no row.
        final TaskInfo task = buildTask(input, appIdWithDomainServer);
        // The row is written before the task runs, so a queued or interrupted task is still on
        // record as unfinished.
        save(task);
        final AtomicBoolean answered = new AtomicBoolean(false);
        // No timeout is armed without a callback, or with the default overtime of -1.
        if (callback != null && task.getOvertime() > 0) {
            overtimeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The shared flag lets only the first of timeout and completion reach the
                    // callback.
                    if (answered.compareAndSet(false, true)) {
                        callback.onError(new RuntimeException("任务超时"));
                    }
                }
            }, task.getOvertime());
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                Exception error = null;
                try {
                    result = runTask(task);
                    // A result with success false becomes an error carrying its error text, or the
                    // default message.
                    if (!result.optBoolean("success")) {
                        error = new RuntimeException(result.optString("error", "任务失败"));
                    }
                } catch (Exception e) {
                    ExceptionHandler.getInstance().handle(e);
                    error = e;
                    result = null;
                }
                // If the timeout already answered, the outcome is dropped, though runTask has
                // already saved it.
                if (callback != null && answered.compareAndSet(false, true)) {
                    if (error == null) {
                        callback.onSuccess(result);
                    } else {
                        callback.onError(error);
                    }
                }
            }
        });
    }

    public TaskInfo buildTask(JSONObject input, String appIdWithDomainServer) {
        JSONArray steps = input.optJSONArray("tasks");
        if (steps == null || steps.length() == 0) {
            throw new IllegalArgumentException("任务为空");
        }
        TaskInfo task = new TaskInfo();
        // Example: taskId t1 with three steps and no step ids gives t1@1, t1@2 and t1@3. The
        // number is the position in tasks, so a skipped non-object entry leaves a gap. Without a
        // taskId, a new guid is used.
        String taskId = input.optString("taskId");
        task.setTaskId(TextUtils.isEmpty(taskId) ? GuidController.newGuid() : taskId);
        task.setAppId(appIdWithDomainServer);
        task.setImmediately(input.optBoolean("immediately", false));
        task.setOvertime(input.optLong("overtime", -1));
        task.setCreateTime(System.currentTimeMillis());
        List<ChildTaskInfo> children = new ArrayList<>();
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.optJSONObject(i);
            if (step == null) {
                continue;
            }
            ChildTaskInfo child = new ChildTaskInfo();
            String childId = step.optString("taskId");
            child.setTaskId(TextUtils.isEmpty(childId) ? task.getTaskId() + "@" + (i + 1) : childId);
            // The whole step, behaviour and rollback together, is stored as text and parsed again
            // when run.
            child.setData(step.toString());
            children.add(child);
        }
        task.setChildTaskInfoList(children);
        task.setFinishChildTaskInfoList(new ArrayList<ChildTaskInfo>());
        task.setRollbackChildTaskInfoList(new ArrayList<ChildTaskInfo>());
        return task;
    }

    /**
     * Runs the steps on the calling thread and records the task's end.
     */
    public JSONObject runTask(TaskInfo task) throws JSONException {
        UploaderController uploader = new UploaderController(ContextUtil.getContext(), userId, serverId,
                LantuFileLocationConfig.newInstance());
        JSONArray results = new JSONArray();
        String error = null;
        for (ChildTaskInfo child : task.getChildTaskInfoList()) {
            JSONObject step = new JSONObject(child.getData());
            // A step without a behavior object gets the STATE_CODE_NET_ERR response that
            // uploadRecord builds for a null record, instead of an upload.
            NetResponse response = uploadRecord(uploader, step.optJSONObject("behavior"), task.getAppId());
            if (!response.isSuccess()) {
                error = TextUtils.isEmpty(response.getStateDesc()) ? "任务失败" : response.getStateDesc();
                break;
            }
            // When the response carries no data, JSON null is recorded as the step's result.
            Object data = response instanceof UpBehaviorDataResponse && ((UpBehaviorDataResponse) response).getData() != null
                    ? ((UpBehaviorDataResponse) response).getData() : JSONObject.NULL;
            child.setResult(String.valueOf(data));
            child.setFinish(true);
            task.getFinishChildTaskInfoList().add(child);
            results.put(new JSONObject().put("taskId", child.getTaskId()).put("data", data));
        }
        JSONObject result = new JSONObject();
        result.put("taskId", task.getTaskId());
        result.put("success", error == null);
        result.put("results", results);
        if (error != null) {
            result.put("error", error);
            // Only finished steps are undone; the failing step never reached the finished list.
            // The rollback outcomes are kept on the task, and the result still reports success
            // false whatever they were.
            task.setRollbackResult(rollback(uploader, task).toString());
        }
        task.setResult(result.toString());
        task.setFinish(true);
        task.setFinishTime(System.currentTimeMillis());
        // When the values carry the same taskId, the UNIQUE column and CONFLICT_REPLACE make this
        // save replace the row written at queue time.
        save(task);
        return result;
    }

    /**
     * Undoes the finished steps, last first.
     */
    public JSONArray rollback(UploaderController uploader, TaskInfo task) throws JSONException {
        JSONArray rollbackResults = new JSONArray();
        List<ChildTaskInfo> finished = task.getFinishChildTaskInfoList();
        // Example: steps 1 to 3 finished and step 4 failed, so rollbacks run for 3, 2, then 1.
        for (int i = finished.size() - 1; i >= 0; i--) {
            ChildTaskInfo child = finished.get(i);
            JSONObject rollbackRecord = new JSONObject(child.getData()).optJSONObject("rollback");
            // Steps with no rollback record are skipped and not listed.
            if (rollbackRecord == null) {
                continue;
            }
            NetResponse response = uploadRecord(uploader, rollbackRecord, task.getAppId());
            // The step is listed as rolled back whether or not the upload succeeded; the outcome
            // is in its result entry.
            task.getRollbackChildTaskInfoList().add(child);
            rollbackResults.put(new JSONObject().put("taskId", child.getTaskId())
                    .put("success", response.isSuccess()).put("stateDesc", response.getStateDesc()));
        }
        return rollbackResults;
    }

    /**
     * Uploads one record and, when the server took it, keeps its row locally (as
     * uploadBehaviorData does).
     */
    public NetResponse uploadRecord(UploaderController uploader, JSONObject record, String appIdWithDomainServer) {
        if (record == null) {
            // A missing record is reported as a network error response rather than an exception.
            return new NetResponse(NetResponse.STATE_CODE_NET_ERR, "参数为空");
        }
        DataModelStore ds = DataModelStore.fromJsonObject(record);
        ds.setServerId(serverId);
        NetResponse response = uploader.uploadNow(ds);
        if (response.isSuccess()) {
            // Only accepted records are stored locally, marked synced and carrying the server's
            // data when it sends any.
            ds.setState(DataModelStore.STATE_SYNCED);
            if (response instanceof UpBehaviorDataResponse && ((UpBehaviorDataResponse) response).getData() != null) {
                ds.setData(((UpBehaviorDataResponse) response).getData());
            }
            try {
                AppDB.forUser(userId).saveDataModelStore(ds.getAppIdWithDomainServer(), ds.getData(), ds);
            } catch (Exception e) {
                // A failed local save is only logged; the server response is still returned as a
                // success.
                LogUtil.error("BLUEPRINT_NET", "task " + appIdWithDomainServer + ": local save failed", e);
            }
        }
        return response;
    }

    /**
     * Errors are reported and not thrown, so a failed save does not stop the task from running or
     * finishing.
     */
    public void save(TaskInfo task) {
        try {
            ContentValues values = new ContentValues();
            TaskInfo.EasyIO.toContentValues(values, task);
            DBController.getInstance().getUserDatabase(userId)
                    .insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            ExceptionHandler.getInstance().handle(e);
        }
    }
}
