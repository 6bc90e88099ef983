/*
 * Builds the resource-server and behaviour-data requests from their arguments and passes each to
 * send. send sets the account and server id on the request and hands it to
 * MessageSendHelper.sendRequest along with an attachment and the response class that the answer is
 * parsed into. Only upSynchResourcePartition passes an attachment (the partition's bytes); every
 * other method passes null. According to the methods' own comments, a file goes up as partitions
 * named "id@n" through upSynchResourcePartition, and upSynchResourceComplete then joins the
 * partitions listed in partResourceIds.
 */
package com.zalderia.blueprint.remoteresource.protocol;

import com.alibaba.fastjson.JSON;
import com.zalderia.blueprint.net.message.core.MessageSendHelper;
import com.zalderia.blueprint.net.message.core.protocol.NetRequest;
import com.zalderia.blueprint.net.message.core.protocol.NetResponse;
import com.zalderia.blueprint.remoteresource.protocol.model.DownloadResourceRequest;
import com.zalderia.blueprint.remoteresource.protocol.model.DownloadResourceResponse;
import com.zalderia.blueprint.remoteresource.protocol.model.QueryResourceRequest;
import com.zalderia.blueprint.remoteresource.protocol.model.QueryResourceResponse;
import com.zalderia.blueprint.remoteresource.protocol.model.UpBehaviorDataRequest;
import com.zalderia.blueprint.remoteresource.protocol.model.UpBehaviorDataResponse;
import com.zalderia.blueprint.remoteresource.protocol.model.UpSynchResourceCompleteRequest;
import com.zalderia.blueprint.remoteresource.protocol.model.UpSynchResourceCompleteResponse;
import com.zalderia.blueprint.remoteresource.protocol.model.UpSynchResourcePartitionRequest;
import com.zalderia.blueprint.remoteresource.protocol.model.UpSynchResourcePartitionResponse;
import com.zalderia.blueprint.util.inter.Consumer;

import java.util.List;

import org.json.JSONObject;

/**
 * Requests of the resource server (files) and of behaviour data. Each goes to the server of the
 * user and server id given, and its answer reaches the consumer once, on a background thread.
 */
public class RemoteResourceProtocol {

    /**
     * 1103: info of resources (and partitions "id@n"), in the order of ids.
     */
    public static void queryResourceInfo(String userId, String serverId, List<String> ids, int type,
                                         Consumer<NetResponse> consumer) {
        QueryResourceRequest request = new QueryResourceRequest();
        request.setIdList(ids);
        request.setType(type);
        // No attachment is needed because the ids and type travel in the request's fields; the
        // answer is parsed as a QueryResourceResponse.
        send(userId, serverId, request, null, QueryResourceResponse.class, consumer);
    }

    /**
     * 1101: stores one partition ("id@n") of a file; data travels as the package's attachment.
     */
    public static void upSynchResourcePartition(String userId, String serverId, String resourceId,
                                                String controlParams, String md5, byte[] data,
                                                Consumer<NetResponse> consumer) {
        UpSynchResourcePartitionRequest request = new UpSynchResourcePartitionRequest();
        request.setResourceId(resourceId);
        request.setControlParams(controlParams);
        request.setMd5(md5);
        // The partition's bytes go as the attachment beside the request rather than in one of its
        // fields, so only resourceId, controlParams and md5 are set on the request itself.
        send(userId, serverId, request, data, UpSynchResourcePartitionResponse.class, consumer);
    }

    /**
     * 1102: joins the partitions into the resource's file (md5 of the whole file).
     */
    public static void upSynchResourceComplete(String userId, String serverId, String resourceId,
                                               List<String> partResourceIds, String md5,
                                               String behaviorParams, Boolean thumbnail,
                                               String fileName, String mimeType,
                                               Consumer<NetResponse> consumer) {
        UpSynchResourceCompleteRequest request = new UpSynchResourceCompleteRequest();
        request.setResourceId(resourceId);
        request.setPartResourceIdList(partResourceIds);
        request.setMd5(md5);
        request.setBehaviorParams(behaviorParams);
        // A null thumbnail counts as false, so unboxing it cannot throw a NullPointerException:
        // null gives false, Boolean.TRUE gives true and Boolean.FALSE gives false.
        request.setThumbnail(thumbnail != null && thumbnail);
        request.setFileName(fileName);
        request.setMimeType(mimeType);
        send(userId, serverId, request, null, UpSynchResourceCompleteResponse.class, consumer);
    }

    /**
     * 1104: length bytes of a resource's file from offset on (DownloadResourceResponse).
     */
    public static void downloadResource(String userId, String serverId, String resourceId, long offset,
                                        int length, Consumer<NetResponse> consumer) {
        DownloadResourceRequest request = new DownloadResourceRequest();
        request.setResourceId(resourceId);
        // offset is a long, so reads can start beyond the int range of a large file, while length
        // is an int that limits how much one call asks for; for example, offset 4096 with length
        // 1024 asks for the next 1024 bytes after the first 4096.
        request.setOffset(offset);
        request.setLength(length);
        send(userId, serverId, request, null, DownloadResourceResponse.class, consumer);
    }

    /**
     * 6101: one behaviour record; the answer (UpBehaviorDataResponse) holds the record as stored.
     */
    public static void upBehaviorData(String userId, String serverId, JSONObject record,
                                      Consumer<NetResponse> consumer) {
        UpBehaviorDataRequest request = new UpBehaviorDataRequest();
        // The org.json record is turned into a fastjson object by parsing its text form, because
        // the request holds fastjson data; a null record sends null data instead of failing on
        // toString.
        request.setData(record == null ? null : JSON.parseObject(record.toString()));
        send(userId, serverId, request, null, UpBehaviorDataResponse.class, consumer);
    }

    public static void send(String userId, String serverId, NetRequest request, byte[] attachment,
                            Class<? extends NetResponse> responseClass, Consumer<NetResponse> consumer) {
        // Every request is stamped here, so a caller of this public method may pass any
        // NetRequest, and any account or server id it already carried is overwritten by userId and
        // serverId.
        request.setAccountId(userId);
        request.setServerId(serverId);
        MessageSendHelper.sendRequest(request, attachment, responseClass, consumer);
    }
}
