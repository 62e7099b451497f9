package com.solrelia.laundrycat.model;

import com.solrelia.laundrycat.repositories.websocket.response.WSContent;

import java.util.Objects;

/**
 * A washer or dryer as the portal and its websocket send it. Timestamps are Toronto wall-clock
 * time, "yyyy-MM-dd HH:mm:ss"; remainingSeconds is the time left when the status was sent.
 */
public class Machine implements WSContent
{
    public enum Kind { WASHER, DRYER }

    public enum ActiveState { STATELESS, ACTIVE, COMPLETED, PAYMENT_MADE }

    private String machineId;
    private String locationId;
    private Kind kind;
    private String group;
    private int status = -1;
    private int previousStatus = -1;
    private String statusTimestamp;
    private int remainingSeconds;
    private boolean showTimer = true;
    private boolean statusTimeout;
    private String lastUsedBy;
    private String lastUsedAt;
    private int lastUsedType;
    private transient boolean machineUpdated;

    public Machine()
    {
    }

    public String getMachineId()
    {
        return machineId;
    }

    public String getLocationId()
    {
        return locationId;
    }

    public Kind getKind()
    {
        return kind;
    }

    public String getGroup()
    {
        return group;
    }

    /**
     * The leading digits of the machine id: "12" and the paired "12,13" both give 12, and an id
     * without digits gives 0.
     */
    public int getNumber()
    {
        int number = 0;

        for(int index = 0; machineId != null && index < machineId.length() && Character.isDigit(machineId.charAt(index)) && number < 100000000; ++index)
            number = number * 10 + (machineId.charAt(index) - '0');

        return number;
    }

    public void setNumber(String number)
    {
        machineId = number;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public MachineStatusType getMachineStatusType()
    {
        return MachineStatusType.fromId(status);
    }

    public MachineStatusType getPreviousMachineStatusType()
    {
        return MachineStatusType.fromId(previousStatus);
    }

    public String getStatusTimestamp()
    {
        return statusTimestamp;
    }

    public int getRemainingSeconds()
    {
        return remainingSeconds;
    }

    // Whole minutes left, rounded up: 1500 s gives 25, 1499 s also 25, 1440 s gives 24.
    public int getRemainingMinutes()
    {
        return (remainingSeconds + 59) / 60;
    }

    /**
     * Takes seconds off the time left. machineUpdated then says whether the minutes shown changed.
     */
    public void decrementRemainingTime(int seconds)
    {
        int minutesBefore = getRemainingMinutes();

        remainingSeconds = Math.max(0, remainingSeconds - seconds);
        machineUpdated = (getRemainingMinutes() != minutesBefore);
    }

    public boolean getShowTimer()
    {
        return showTimer;
    }

    public void setShowTimer(boolean showTimer)
    {
        this.showTimer = showTimer;
    }

    public boolean getStatusTimeout()
    {
        return statusTimeout;
    }

    public void setStatusTimeout(boolean statusTimeout)
    {
        this.statusTimeout = statusTimeout;
    }

    public boolean getMachineUpdated()
    {
        return machineUpdated;
    }

    public void setMachineUpdated(boolean machineUpdated)
    {
        this.machineUpdated = machineUpdated;
    }

    public String getLastUsedBy()
    {
        return lastUsedBy;
    }

    public void setLastUsedBy(String lastUsedBy)
    {
        this.lastUsedBy = lastUsedBy;
    }

    public String getLastUsedAt()
    {
        return lastUsedAt;
    }

    public void setLastUsedAt(String lastUsedAt)
    {
        this.lastUsedAt = lastUsedAt;
    }

    public int getLastUsedType()
    {
        return lastUsedType;
    }

    public void setLastUsedType(int lastUsedType)
    {
        this.lastUsedType = lastUsedType;
    }

    /**
     * The machine's state for the given account: STATELESS unless the account used it last; then
     * running is ACTIVE, paid or just tapped (-1) is PAYMENT_MADE, any other status COMPLETED.
     */
    public ActiveState getActiveState(String account)
    {
        if(account == null || !account.equals(lastUsedBy))
            return ActiveState.STATELESS;

        switch(status)
        {
            case 1:
                return ActiveState.ACTIVE;
            case 3:
            case -1:
                return ActiveState.PAYMENT_MADE;
            default:
                return ActiveState.COMPLETED;
        }
    }

    /**
     * Takes the reported state of the same machine, as received over the websocket.
     */
    public void updateMachineSettings(Machine machine)
    {
        kind = machine.kind;
        group = machine.group;
        status = machine.status;
        previousStatus = machine.previousStatus;
        statusTimestamp = machine.statusTimestamp;
        remainingSeconds = machine.remainingSeconds;
        showTimer = machine.showTimer;
        statusTimeout = machine.statusTimeout;
        lastUsedBy = machine.lastUsedBy;
        lastUsedAt = machine.lastUsedAt;
        lastUsedType = machine.lastUsedType;
        machineUpdated = true;
    }

    @Override
    public boolean equals(Object other)
    {
        if(!(other instanceof Machine))
            return false;

        Machine machine = (Machine) other;

        return Objects.equals(locationId, machine.locationId) && Objects.equals(machineId, machine.machineId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(locationId, machineId);
    }
}
