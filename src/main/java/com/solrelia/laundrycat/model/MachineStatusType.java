package com.solrelia.laundrycat.model;

/**
 * Machine status as the portal reports it. -1 is a status not known yet (a placeholder or a
 * machine just tapped); only RUNNING is counted down.
 */
public enum MachineStatusType
{
    UNKNOWN(-1, false),
    AVAILABLE(0, false),
    RUNNING(1, true),
    FINISHED(2, false),
    PAYMENT_MADE(3, true),
    OUT_OF_ORDER(4, false);

    private final int id;
    private final boolean busy;

    MachineStatusType(int id, boolean busy)
    {
        this.id = id;
        this.busy = busy;
    }

    public static MachineStatusType fromId(int id)
    {
        for(MachineStatusType type : values())
        {
            if(type.id == id)
                return type;
        }

        return UNKNOWN;
    }

    public int getId()
    {
        return id;
    }

    public boolean isBusy()
    {
        return busy;
    }
}
