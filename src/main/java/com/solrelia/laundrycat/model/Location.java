package com.solrelia.laundrycat.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A laundry location with its machines and the usage records the portal returned for the
 * requested accounts. The lists are changed in place by the view model.
 */
public class Location
{
    private String locationId;
    private String customerId;
    private String locationAddress;
    private String locationCity;
    private boolean freeBalanceConfiguration;
    private String deploymentPhase;
    private boolean systemOnline;
    private boolean mainVacOnline;
    private List<Machine> washers = new ArrayList<>();
    private List<Machine> dryers = new ArrayList<>();
    private List<MachineUsage> machineUsages = new ArrayList<>();

    public String getLocationId()
    {
        return locationId;
    }

    public String getCustomerId()
    {
        return customerId;
    }

    public String getLocationAddress()
    {
        return locationAddress;
    }

    public String getLocationCity()
    {
        return locationCity;
    }

    public boolean getFreeBalanceConfiguration()
    {
        return freeBalanceConfiguration;
    }

    public String getDeploymentPhase()
    {
        return deploymentPhase;
    }

    public boolean getSystemOnline()
    {
        return systemOnline;
    }

    public boolean getMainVacOnline()
    {
        return mainVacOnline;
    }

    public List<Machine> getWashers()
    {
        return washers;
    }

    public List<Machine> getDryers()
    {
        return dryers;
    }

    public List<MachineUsage> getMachineUsages()
    {
        return machineUsages;
    }

    /**
     * Rebuilds the usage list from the portal's log: newest first, and only the newest record of
     * each machine (records are equal by location and number), so one machine is listed once.
     */
    public void setMachineUsages()
    {
        List<MachineUsage> usageLog = new ArrayList<>();
        List<MachineUsage> usages = new ArrayList<>();

        if(machineUsages != null)
            usageLog.addAll(machineUsages);

        // The timestamp pattern sorts as text; records without one go last.
        Collections.sort(usageLog, Comparator.comparing(MachineUsage::getLastUsedAt, Comparator.nullsFirst(Comparator.<String>naturalOrder())).reversed());

        for(MachineUsage usage : usageLog)
        {
            if(!usages.contains(usage))
                usages.add(usage);
        }

        machineUsages = usages;
    }
}
