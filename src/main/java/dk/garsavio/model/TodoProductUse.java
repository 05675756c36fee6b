package dk.garsavio.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import dk.garsavio.Log;
import dk.garsavio.db.ServerDatabaseHelper;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "productuse")
public class TodoProductUse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key is not generated (id = true), so the caller must supply _id before the row is saved.
     */
    @DatabaseField(canBeNull = false, id = true, columnName = "_id")
    protected int id;
    @DatabaseField(canBeNull = false)
    protected int todoid;
    @DatabaseField(canBeNull = false)
    protected float count;
    @DatabaseField(canBeNull = false)
    protected String productnumber;
    @DatabaseField(canBeNull = false)
    protected String linetext;
    @DatabaseField(canBeNull = false)
    protected int unitprice;
    @DatabaseField
    protected String note;
    @DatabaseField
    protected int isdeleted;
    @DatabaseField
    protected String changedate;
    @DatabaseField
    protected boolean locked;

    /**
     * This field has no DatabaseField annotation, so ORMLite neither stores nor loads it; it only
     * caches the last query result.
     */
    protected List<TodoProductUse> productUseList;

    public TodoProductUse() {
    }

    public TodoProductUse(int id, int todoid, float count, String productnumber, String linetext, int unitprice) {
        this.id = id;
        this.todoid = todoid;
        this.count = count;
        this.productnumber = productnumber;
        this.linetext = linetext;
        this.unitprice = unitprice;
    }

    public int getTodoid() {
        return todoid;
    }

    public float getCount() {
        return count;
    }

    public String getProductnumber() {
        return productnumber;
    }

    public String getLinetext() {
        return linetext;
    }

    public int getUnitprice() {
        return unitprice;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public int getIsdeleted() {
        return isdeleted;
    }

    public void setIsdeleted(int isdeleted) {
        this.isdeleted = isdeleted;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setProductUseList(List<TodoProductUse> productUseList) {
        this.productUseList = productUseList;
    }

    public String getChangedate() {
        return changedate;
    }

    /**
     * Orders by changedate descending, newest first; changedate is a String, so the order is the
     * database's text comparison. On SQLException the error is logged and the old productUseList
     * is returned, which is null unless it was set earlier.
     */
    public List<TodoProductUse> getProductUseList() {

        ServerDatabaseHelper sDbH = ServerDatabaseHelper.getHelper();
        try {
            Dao<TodoProductUse, Integer> todoProductUseDao = sDbH.getTodoProductUseDao();
            QueryBuilder<TodoProductUse, Integer> qb = todoProductUseDao.queryBuilder();
            qb.where().eq("todoid", todoid);
            qb.orderBy("changedate", false);
            PreparedQuery<TodoProductUse> preparedQuery = qb.prepare();
            productUseList = todoProductUseDao.query(preparedQuery);
        } catch (SQLException e) {
            Log.e("SqlFejl", e);
        }
        // Closing after the try/catch runs on success and after a caught SQLException alike, but
        // not if another exception escapes.
        sDbH.close();

        return productUseList;
    }

    @Override
    public String toString() {
        // locked and productUseList are left out of this text.
        return "TodoProductUse [id=" + id + ", todoid=" + todoid + ", count=" + count + ", productnumber="
                + productnumber + ", linetext=" + linetext + ", unitprice=" + unitprice + ", note=" + note
                + ", isdeleted=" + isdeleted + ", changedate=" + changedate + "]";
    }

}
