/*
 * Holds one pairing of a tool id with a classTool name and an optional group, as ORMLite fields
 * with a generated _id. Equality and hashing consider only classTool, so a set or distinct step
 * keeps one entry per classTool regardless of toolId or group.
 */
package dk.garsavio.model;

import com.j256.ormlite.field.DatabaseField;

public class ToolClassTool {
    @DatabaseField(canBeNull = false, generatedId = true, columnName = "_id")
    private int id;
    @DatabaseField(canBeNull = false)
    private int toolId;
    @DatabaseField(canBeNull = false)
    private String classTool;
    @DatabaseField
    private String group;

    public ToolClassTool() {
    }

    public ToolClassTool(int toolId, String classTool, String group) {
        this.classTool = classTool;
        this.group = group;
        this.toolId = toolId;
    }

    public int getId(){
        return id;
    }
    public String getClassTool() {
        return classTool;
    }

    public String getGroup() {
        return group;
    }

    public int getToolId() {
        return toolId;
    }

    @Override
    public String toString() {
        return "ToolClassTool [id=" + id + ", toolId=" + toolId + ", classTool=" + classTool + ", group="
                + group + "]";
    }

    @Override
    public int hashCode() {
        // Hashes classTool alone, or 0 when null, plus 31, so a null classTool gives 31.
        return (classTool == null ? 0 : classTool.hashCode()) + 31;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEquals = true;
        if (this == obj) {
            isEquals = true;
        } else if (obj == null) {
            isEquals = false;
        } else if (getClass() != obj.getClass()) {
            isEquals = false;
        } else {
            ToolClassTool other = (ToolClassTool) obj;
            // Two null classTool values count as equal; for example, rows (toolId 1, "A") and
            // (toolId 2, "A") are equal.
            if (classTool == null) {
                if (other.classTool != null) {
                    isEquals = false;
                }
            } else if (!classTool.equals(other.classTool)) {
                isEquals = false;
            }
        }
        return isEquals;
    }

}
