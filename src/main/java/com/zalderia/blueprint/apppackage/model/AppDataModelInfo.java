/*
 * Models an app's data model definition: a version number plus a list of models. Each model
 * carries ids, name, description, table type, sync flag, cache count and a list of typed
 * properties. jsonDecode on the root creates one ModelInfo per array element, and each ModelInfo
 * creates one ModelProperty per property element, passing JSON text down at every level. The int
 * constants are the values the two type fields are meant to hold. ModelInfo and ModelProperty
 * define value equality over all their fields, so decoded models can be compared directly or used
 * as hash keys.
 */
package com.zalderia.blueprint.apppackage.model;

import com.zalderia.blueprint.util.IJsonEncode;
import com.zalderia.blueprint.util.WithoutProguard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@WithoutProguard
public class AppDataModelInfo implements IJsonEncode<AppDataModelInfo> {

    /**
     * These are the values for ModelProperty.type. Decoding does not check the range 1 to 7, so
     * any int in the JSON is kept, and a missing type becomes 0.
     */
    public static final int MODEL_PROPERTY_TYPE_STRING = 1;
    public static final int MODEL_PROPERTY_TYPE_LONG = 2;
    public static final int MODEL_PROPERTY_TYPE_DOUBLE = 3;
    public static final int MODEL_PROPERTY_TYPE_BOOLEAN = 4;
    public static final int MODEL_PROPERTY_TYPE_DATE = 5;
    public static final int MODEL_PROPERTY_TYPE_ARRAY = 6;
    public static final int MODEL_PROPERTY_TYPE_MAP = 7;

    /**
     * These are the values for ModelInfo.type. A missing type in the JSON decodes to 0, which
     * matches none of them.
     */
    public static final int MODEL_TYPE_DYNAMIC = 1;
    public static final int MODEL_TYPE_STATIC = 2;
    public static final int MODEL_TYPE_NO_TABLE = 3;

    /**
     * Stays 0 after the no-arg constructor and when decoded JSON lacks "version".
     */
    public int version;
    public List<ModelInfo> models;

    public AppDataModelInfo() {

    }

    /**
     * Stores the given list itself, without copying it.
     */
    public AppDataModelInfo(int version, List<ModelInfo> models) {
        this.version = version;
        this.models = models;
    }

    public List<ModelInfo> getModels() {
        return models;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public void jsonDecode(String sourceJson) throws JSONException {
        JSONObject rootJsonObject = new JSONObject(sourceJson);
        version = rootJsonObject.optInt("version");
        JSONArray modelArray = rootJsonObject.optJSONArray("models");
        if (modelArray != null) {
            models = new ArrayList<>(modelArray.length());
            for (int i = 0; i < modelArray.length(); i++) {
                // Every element must be a JSON object. For anything else, optJSONObject returns
                // null and the toString call on the next line throws.
                JSONObject modelObject = modelArray.optJSONObject(i);
                ModelInfo modelInfo = new ModelInfo();
                modelInfo.jsonDecode(modelObject.toString());
                models.add(modelInfo);
            }
        }
    }

    public void setModels(List<ModelInfo> models) {
        this.models = models;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AppDataModelInfo{");
        sb.append("version=").append(version);
        sb.append(", models=").append(models);
        sb.append('}');
        return sb.toString();
    }

    @WithoutProguard
    public static class ModelInfo implements IJsonEncode<ModelInfo> {

        public String modelId;

        public String parentModelId;
        public String modelName;
        public String modelDescription;
        public int type; //1为动态表，2为静态表，3为无表
        public boolean downSync;
        public List<ModelProperty> properties;

        /**
         * Defaults to 0 when absent from the JSON, and it takes part in equals and hashCode like
         * every other field.
         */
        public int cacheNumber;

        public int getCacheNumber() {
            return cacheNumber;
        }

        public String getModelDescription() {
            return modelDescription;
        }

        public String getModelId() {
            return modelId;
        }

        public String getModelName() {
            return modelName;
        }

        public String getParentModelId() {
            return parentModelId;
        }

        public List<ModelProperty> getProperties() {
            return properties;
        }

        public int getType() {
            return type;
        }

        public boolean isDownSync() {
            return downSync;
        }

        public void setCacheNumber(int cacheNumber) {
            this.cacheNumber = cacheNumber;
        }

        public void setDownSync(boolean downSync) {
            this.downSync = downSync;
        }

        public void setModelDescription(String modelDescription) {
            this.modelDescription = modelDescription;
        }

        public void setModelId(String modelId) {
            this.modelId = modelId;
        }

        public void setModelName(String modelName) {
            this.modelName = modelName;
        }

        public void setParentModelId(String parentModelId) {
            this.parentModelId = parentModelId;
        }

        public void setProperties(List<ModelProperty> properties) {
            this.properties = properties;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public void jsonDecode(String sourceJson) throws JSONException {
            JSONObject jsonObject = new JSONObject(sourceJson);
            this.modelId = jsonObject.optString("modelId");
            this.parentModelId = jsonObject.optString("parentModelId");
            this.modelName = jsonObject.optString("modelName");
            this.modelDescription = jsonObject.optString("modelDescription");
            this.type = jsonObject.optInt("type");
            this.downSync = jsonObject.optBoolean("downSync");
            this.cacheNumber = jsonObject.optInt("cacheNumber");
            JSONArray propertyArray = jsonObject.optJSONArray("properties");
            if (propertyArray != null) {
                this.properties = new ArrayList<>(propertyArray.length());
                for (int i = 0; i < propertyArray.length(); i++) {
                    // The same rule as for models applies: each property element must be a JSON
                    // object.
                    JSONObject propertyObject = propertyArray.optJSONObject(i);
                    ModelProperty property = new ModelProperty();
                    property.jsonDecode(propertyObject.toString());
                    this.properties.add(property);
                }
            }
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ModelInfo{");
            sb.append("modelId='").append(modelId).append('\'');
            sb.append(", parentModelId='").append(parentModelId).append('\'');
            sb.append(", modelName='").append(modelName).append('\'');
            sb.append(", modelDescription='").append(modelDescription).append('\'');
            sb.append(", type=").append(type);
            sb.append(", downSync=").append(downSync);
            sb.append(", properties=").append(properties);
            sb.append(", cacheNumber=").append(cacheNumber);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || ModelInfo.class != o.getClass()) {
                return false;
            }

            ModelInfo modelInfo = (ModelInfo) o;

            if (type != modelInfo.type) {
                return false;
            }
            if (downSync != modelInfo.downSync) {
                return false;
            }
            // Comparisons are null-safe: two nulls are equal, and null never equals "". Objects
            // filled through setters may hold null in these fields.
            if (modelId != null ? !modelId.equals(modelInfo.modelId) : modelInfo.modelId != null) {
                return false;
            }
            if (parentModelId != null ? !parentModelId.equals(modelInfo.parentModelId) : modelInfo.parentModelId != null) {
                return false;
            }
            if (modelName != null ? !modelName.equals(modelInfo.modelName) : modelInfo.modelName != null) {
                return false;
            }
            if (modelDescription != null ? !modelDescription.equals(modelInfo.modelDescription) : modelInfo.modelDescription != null) {
                return false;
            }
            if (cacheNumber != modelInfo.cacheNumber) {
                return false;
            }
            return properties != null ? properties.equals(modelInfo.properties) : modelInfo.properties == null;

        }

        @Override
        public int hashCode() {
            int result = modelId != null ? modelId.hashCode() : 0;
            result = 31 * result + (parentModelId != null ? parentModelId.hashCode() : 0);
            result = 31 * result + (modelName != null ? modelName.hashCode() : 0);
            result = 31 * result + (modelDescription != null ? modelDescription.hashCode() : 0);
            result = 31 * result + type;
            result = 31 * result + (downSync ? 1 : 0);
            result = 31 * result + cacheNumber;
            result = 31 * result + (properties != null ? properties.hashCode() : 0);
            return result;
        }

    }

    @WithoutProguard
    public static class ModelProperty implements IJsonEncode<ModelProperty> {
        public String name;
        public int type;

        public ModelProperty() {

        }

        /**
         * Stores name and type as given, without checking type against the MODEL_PROPERTY_TYPE
         * constants.
         */
        public ModelProperty(String name, int type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public int getType() {
            return type;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public void jsonDecode(String sourceJson) throws JSONException {
            JSONObject jsonObject = new JSONObject(sourceJson);
            this.name = jsonObject.optString("name");
            this.type = jsonObject.optInt("type");
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("ModelProperty{");
            sb.append("name='").append(name).append('\'');
            sb.append(", type=").append(type);
            sb.append('}');
            return sb.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || ModelProperty.class != o.getClass()) {
                return false;
            }

            ModelProperty that = (ModelProperty) o;

            if (type != that.type) {
                return false;
            }
            return name != null ? name.equals(that.name) : that.name == null;

        }

        @Override
        public int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + type;
            return result;
        }
    }

}
