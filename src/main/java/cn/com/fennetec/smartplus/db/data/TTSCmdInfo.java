/*
 * ORMLite maps this class to the TTSCmdInfo table, with a category id string, an integer soures
 * value, a speed and a text string. An int key is generated by the database. Rows are read and
 * written through TTSCmdInfoDao.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.TTSCmdInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "TTSCmdInfo", daoClass = TTSCmdInfoDao.class)
public class TTSCmdInfo implements Serializable {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String categroyId;
    @DatabaseField
    private int soures;
    /**
     * New objects start at 50. When a row is loaded, ORMLite overwrites this with the stored
     * value.
     */
    @DatabaseField
    private int speed = 50;
    @DatabaseField
    private String text;


    public int getId() {
        return id;
    }

    /**
     * Leave the id at zero before create so the database assigns the key. ORMLite update and
     * delete find the row by the id set here.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getSoures() {
        return soures;
    }

    public void setSoures(int soures) {
        this.soures = soures;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCategroyId() {
        return categroyId;
    }

    public void setCategroyId(String categroyId) {
        this.categroyId = categroyId;
    }
}
