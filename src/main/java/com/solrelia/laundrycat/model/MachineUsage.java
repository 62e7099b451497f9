package com.solrelia.laundrycat.model;

import android.util.Log;

import java.util.List;
import java.util.Objects;

/**
 * One cycle an account started, as the portal logs it or as recorded at an NFC tap. lastUsedAt is
 * Toronto wall-clock time, "yyyy-MM-dd HH:mm:ss". A paired tap has number "12,13" and aliases.
 */
public class MachineUsage
{
    private static final String LOG_TAG = MachineUsage.class.getSimpleName();

    private String account;
    private int lastUsedType;
    private String number;
    private String locationId;
    private String customerId;
    private String lastUsedAt;
    private List<String> aliases;

    public MachineUsage(String account, int lastUsedType, String number, String locationId, String customerId, String lastUsedAt)
    {
        this.account = account;
        this.lastUsedType = lastUsedType;
        this.number = number;
        this.locationId = locationId;
        this.customerId = customerId;
        this.lastUsedAt = lastUsedAt;
    }

    public MachineUsage(Machine machine)
    {
        this(machine.getLastUsedBy(), machine.getLastUsedType(), machine.getMachineId(), machine.getLocationId(), null, machine.getLastUsedAt());
    }

    public String getAccount()
    {
        return account;
    }

    public int getLastUsedType()
    {
        return lastUsedType;
    }

    public String getNumber()
    {
        return number;
    }

    public void setNumber(String number)
    {
        this.number = number;
    }

    public String getLocationId()
    {
        return locationId;
    }

    public String getLastUsedAt()
    {
        return lastUsedAt;
    }

    public void setLastUsedAt(String lastUsedAt, String callerTag)
    {
        Log.d(LOG_TAG, callerTag + " " + number + " lastUsedAt " + this.lastUsedAt + " -> " + lastUsedAt);

        this.lastUsedAt = lastUsedAt;
    }

    public List<String> getAliases()
    {
        return aliases;
    }

    public void setAliases(List<String> aliases)
    {
        this.aliases = aliases;
    }

    /**
     * One record per machine (or machine pair) at a location: account, time and type are not
     * compared, so a later use of the same machine matches and only refreshes the time.
     */
    @Override
    public boolean equals(Object other)
    {
        if(!(other instanceof MachineUsage))
            return false;

        MachineUsage usage = (MachineUsage) other;

        return Objects.equals(locationId, usage.locationId) && Objects.equals(number, usage.number);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(locationId, number);
    }
}
