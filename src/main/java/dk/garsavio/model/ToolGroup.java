/*
 * Holds one pairing of a tool id with a group name and a classTool, as ORMLite fields with a
 * generated _id. Equality and hashing consider only group, so collections deduplicate entries per
 * group regardless of tool or classTool. The mapping mirrors ToolClassTool, except that here group
 * must not be null and equality is keyed on group.
 */
package dk.garsavio.model;

import com.j256.ormlite.field.DatabaseField;

public class ToolGroup {
    @DatabaseField(canBeNull = false, generatedId = true, columnName = "_id")
    private int id;
    @DatabaseField(canBeNull = false)
    private int toolId;
    @DatabaseField(canBeNull = false)
    private String group;
    @DatabaseField(canBeNull = false)
    private String classTool;

    public ToolGroup() {
    }

    public ToolGroup(int toolId, String classTool, String group) {
        this.toolId = toolId;
        this.classTool = classTool;
        this.group = group;
    }

    public int getId() {
        return id;
    }

    public int getToolId() {
        return toolId;
    }

    public String getGroup() {
        return group;
    }

    public String getClassTool() {
        return classTool;
    }

    @Override
    public String toString() {
        return "ToolGroup [id=" + id + ", toolId=" + toolId + ", group=" + group + ", classTool="
                + classTool + "]";
    }

    @Override
    public int hashCode() {
        // Hashes group alone, or 0 when null, plus 31; group can still be null in memory before
        // the entry is saved.
        return (group == null ? 0 : group.hashCode()) + 31;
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
            ToolGroup other = (ToolGroup) obj;
            // A null group equals only another null group; two entries for different tools with
            // group "B" are equal.
            if (group == null) {
                if (other.group != null) {
                    isEquals = false;
                }
            } else if (!group.equals(other.group)) {
                isEquals = false;
            }
        }
        return isEquals;
    }

}
