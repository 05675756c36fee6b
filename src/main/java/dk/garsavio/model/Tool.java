/*
 * Maps one row of the tools table, describing a tool with its owner, its carrier, where it is
 * contained or installed, its identity data and its position. It also carries a classTool and
 * group pair and a display flag, isShowingClassTool, that is never stored. Equality and hashing
 * rest on the database id alone, so instances read from separate queries compare equal when they
 * refer to the same row.
 */
package dk.garsavio.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tools")
public class Tool {
    /**
     * ORMLite assigns this key on insert; before that it stays 0.
     */
    @DatabaseField(canBeNull = false, generatedId = true, columnName = "_id")
    private int id;
    @DatabaseField(canBeNull = true)
    private String name;
    @DatabaseField
    private int userid;
    @DatabaseField
    private String usertext;
    @DatabaseField
    private int carrier_userid;
    @DatabaseField
    private String carrier_usertext;
    /**
     * Each of containedin, is_installed and is_carrier is paired with a text field; the
     * constructors set them independently and nothing checks that they agree.
     */
    @DatabaseField
    private boolean containedin;
    @DatabaseField
    private String containedintext;
    @DatabaseField
    private boolean is_installed;
    @DatabaseField
    private String installed_placetext;
    @DatabaseField
    private boolean is_carrier;
    @DatabaseField
    private String number;
    @DatabaseField
    private String code;
    @DatabaseField
    private String make;
    @DatabaseField
    private String model;
    @DatabaseField
    private String serialnumber;
    @DatabaseField
    private String nextservice;
    @DatabaseField
    private boolean isdeleted;
    @DatabaseField
    private float longitude;
    @DatabaseField
    private float latitude;
    @DatabaseField
    private String createdate;
    @DatabaseField
    private String createtime;
    @DatabaseField
    private String changedate;
    @DatabaseField
    private String changetime;
    @DatabaseField
    private int qfonsetdown;
    @DatabaseField
    private String secondary_text;
    @DatabaseField
    private String classTool;
    @DatabaseField
    private String group;

    /**
     * This field has no annotation, so it is never persisted, and each new instance starts at
     * true, including those ORMLite builds through the no-argument constructor.
     */
    private boolean isShowingClassTool = true;

    /**
     * ORMLite needs this no-argument constructor to build rows read from the table.
     */
    public Tool() {
    }

    public Tool(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Sets containedin, is_installed and is_carrier all to true, with the two place texts taken
     * from the arguments; userid, carrier and the other fields keep their defaults.
     */
    public Tool(int id, String name, String containinStr, String installInStr) {
        this.id = id;
        this.name = name;
        this.is_installed = true;
        this.containedin = true;
        this.containedintext = containinStr;
        this.installed_placetext = installInStr;
        this.is_carrier = true;
    }

    /**
     * Only classTool and group are set, so id stays 0 and such a Tool is equal to any other Tool
     * whose id is 0.
     */
    public Tool(String classTool, String group) {
        this.classTool = classTool;
        this.group = group;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getUserid() {
        return userid;
    }

    public String getUsertext() {
        return usertext;
    }

    public int getCarrier_userid() {
        return carrier_userid;
    }

    public String getCarrier_usertext() {
        return carrier_usertext;
    }

    public boolean isIs_carrier() {
        return is_carrier;
    }

    public String getNumber() {
        return number;
    }

    public String getCode() {
        return code;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getSerialnumber() {
        return serialnumber;
    }

    public String getNextservice() {
        return nextservice;
    }

    public boolean isIsdeleted() {
        return isdeleted;
    }

    public float getLongitude() {
        return longitude;
    }

    public float getLatitude() {
        return latitude;
    }

    public String getCreatedate() {
        return createdate;
    }

    public String getCreatetime() {
        return createtime;
    }

    public String getChangedate() {
        return changedate;
    }

    public String getChangetime() {
        return changetime;
    }

    public int getQfonsetdown() {
        return qfonsetdown;
    }

    public String getSecondary_text() {
        return secondary_text;
    }

    public boolean isContainedin() {
        return containedin;
    }

    public String getContainedintext() {
        return containedintext;
    }

    public boolean isIs_installed() {
        return is_installed;
    }

    public String getInstalled_placetext() {
        return installed_placetext;
    }

    public String getClassTool() {
        return classTool;
    }

    public void setClassTool(String classTool) {
        this.classTool = classTool;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public boolean isShowingClassTool() {
        return isShowingClassTool;
    }

    public void setShowingClassTool(boolean isShowingClassTool) {
        this.isShowingClassTool = isShowingClassTool;
    }

    @Override
    public String toString() {
        return "Tool [id=" + id + ", name=" + name + ", secondary_text=" + secondary_text + ", userid=" + userid
                + ", usertext=" + usertext + ", carrier_userid=" + carrier_userid + ", carrier_usertext="
                + carrier_usertext + ", containedin=" + containedin + ", containedintext=" + containedintext
                + ", is_installed=" + is_installed + ", installed_placetext=" + installed_placetext + ", is_carrier="
                + is_carrier + ", number=" + number + ", code=" + code + ", classTool=" + classTool + ", group=" + group
                + ", make=" + make + ", model=" + model + ", serialnumber=" + serialnumber + ", nextservice="
                + nextservice + ", isdeleted=" + isdeleted + ", longitude=" + longitude + ", latitude=" + latitude
                + ", createdate=" + createdate + ", createtime=" + createtime + ", changedate=" + changedate
                + ", changetime=" + changetime + ", qfonsetdown=" + qfonsetdown + "]";
    }

    @Override
    public int hashCode() {
        // Derived from id only, matching equals; for example, id 5 gives 36. Every Tool that has
        // not been saved hashes to 31.
        return this.id + 31;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the exact runtime class and id are compared, so an instance of a subclass is never
        // equal to a Tool, and two different unsaved Tools with id 0 are equal.
        boolean isEquals = true;
        if (this == obj) {
            isEquals = true;
        } else if (obj == null) {
            isEquals = false;
        } else if (getClass() != obj.getClass()) {
            isEquals = false;
        } else {
            Tool other = (Tool) obj;
            if (this.id != other.id) {
                isEquals = false;
            }
        }
        return isEquals;
    }


}
