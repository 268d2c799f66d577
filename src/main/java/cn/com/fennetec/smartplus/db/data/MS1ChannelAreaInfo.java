/*
 * ORMLite maps this class to the MS1ChannelAreaInfo table, with three string columns next to a
 * database-generated key. Reads and writes go through MS1ChannelAreaInfoDao, which the table
 * annotation names.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.MS1ChannelAreaInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "MS1ChannelAreaInfo", daoClass = MS1ChannelAreaInfoDao.class)
public class MS1ChannelAreaInfo implements Serializable
{
    private static final long serialVersionUID = -3414669448668365170L;
    /**
     * The database assigns this key on insert because generatedId is set. No accessor exposes it,
     * so only ORMLite reads or writes it.
     */
    @DatabaseField(generatedId = true)
    private long id;
    /**
     * Column names default to the field names, so renaming any of these fields changes the table
     * schema.
     */
    @DatabaseField
    private String ChannelAreas;
    @DatabaseField
    private String ChannelEnAreas;
    @DatabaseField
    private String ChannelNative;

    public String getChannelAreas()
    {
        return ChannelAreas;
    }

    public void setChannelAreas(String channelAreas)
    {
        ChannelAreas = channelAreas;
    }

    public String getChannelEnAreas()
    {
        return ChannelEnAreas;
    }

    public void setChannelEnAreas(String channelEnAreas)
    {
        ChannelEnAreas = channelEnAreas;
    }

    public String getChannelNative()
    {
        return ChannelNative;
    }

    public void setChannelNative(String channelNative)
    {
        ChannelNative = channelNative;
    }

}
