/*
 * ORMLite maps this class to the MS1NetRadioInfo table: two long columns and eight string columns
 * beside a database-generated key. Each column is a plain getter and setter with no checks. Reads
 * and writes go through MS1NetRadioInfoDao, which the table annotation names. The class is
 * Serializable, so whole rows can be written out as Java objects.
 */
package cn.com.fennetec.smartplus.db.data;

import cn.com.fennetec.smartplus.db.dao.MS1NetRadioInfoDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "MS1NetRadioInfo", daoClass = MS1NetRadioInfoDao.class)
public class MS1NetRadioInfo implements Serializable
{
    /**
     * A fixed serial version keeps serialized instances readable while it stays the same. Changing
     * it makes previously serialized objects fail to deserialize.
     */
    private static final long serialVersionUID = -4008599014416250148L;
    /**
     * The database fills this key on insert. There is no getter or setter, so only ORMLite touches
     * it.
     */
    @DatabaseField(generatedId = true)
    private long id;
    /**
     * This is stored as an ordinary column, apart from the generated key. With no unique
     * constraint declared, several rows may carry the same ChannelID.
     */
    @DatabaseField
    private long ChannelID;
    @DatabaseField
    private long ChannelHeat;
    @DatabaseField
    private String ChannelEnName;
    @DatabaseField
    private String ChannelName;
    @DatabaseField
    private String ChannelAddress;
    @DatabaseField
    private String ChannelEnAreas;
    @DatabaseField
    private String ChannelType;
    /**
     * The flag is stored as text rather than as a boolean. Like every field here, its column takes
     * the field name, so renaming the field alters the schema.
     */
    @DatabaseField
    private String ChannelAvailable;
    @DatabaseField
    private String ChannelNative;
    @DatabaseField
    private String FMChannelName;

    public long getChannelID()
    {
        return ChannelID;
    }

    public void setChannelID(long channelID)
    {
        ChannelID = channelID;
    }

    public long getChannelHeat()
    {
        return ChannelHeat;
    }

    public void setChannelHeat(long channelHeat)
    {
        ChannelHeat = channelHeat;
    }

    public String getChannelEnName()
    {
        return ChannelEnName;
    }

    public void setChannelEnName(String channelEnName)
    {
        ChannelEnName = channelEnName;
    }

    public String getChannelAddress()
    {
        return ChannelAddress;
    }

    public void setChannelAddress(String channelAddress)
    {
        ChannelAddress = channelAddress;
    }

    public String getChannelName()
    {
        return ChannelName;
    }

    public void setChannelName(String channelName)
    {
        ChannelName = channelName;
    }

    public String getChannelEnAreas()
    {
        return ChannelEnAreas;
    }

    public void setChannelEnAreas(String channelEnAreas)
    {
        ChannelEnAreas = channelEnAreas;
    }

    public String getFMChannelName()
    {
        return FMChannelName;
    }

    public void setFMChannelName(String fMChannelName)
    {
        FMChannelName = fMChannelName;
    }

    public String getChannelType()
    {
        return ChannelType;
    }

    public void setChannelType(String channelType)
    {
        ChannelType = channelType;
    }

    public String getChannelAvailable()
    {
        return ChannelAvailable;
    }

    public void setChannelAvailable(String channelAvailable)
    {
        ChannelAvailable = channelAvailable;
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
