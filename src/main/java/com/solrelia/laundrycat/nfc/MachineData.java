/*
 * Reader data for a machine tap. It adds the user's cost, time, activation type and an optional
 * follow-up offer to the seven values it passes to ReaderData's constructor.
 */
package com.solrelia.laundrycat.nfc;

import com.solrelia.laundrycat.model.FollowUpOption;
import com.solrelia.laundrycat.utility.Numbers;

public class MachineData extends ReaderData {
    /**
     * This is a currency amount passed straight to Numbers.currency. FollowUpOption, by contrast,
     * keeps cents as an int and divides by 100.
     */
    public double userMachineCost;
    public int userMachineTime;
    public int machineActivationType;
    /**
     * This may be null, and nothing here checks it before use.
     */
    public FollowUpOption followUpOption;

    public MachineData(int customerId, int locationId, int status, int mode, int unit, int readerType, int numberId,
                       double userMachineCost, int userMachineTime, int machineActivationType, FollowUpOption followUpOption) {
        super(customerId, locationId, status, mode, unit, readerType, numberId);
        this.userMachineCost = userMachineCost;
        this.userMachineTime = userMachineTime;
        this.machineActivationType = machineActivationType;
        this.followUpOption = followUpOption;
    }

    public String userMachineCostFormatted() {
        return Numbers.currency(userMachineCost);
    }

    // The paired (slave) machine of a stacked pair carries the next number
    public String formattedSlaveNumberId() {
        // For example, numberId 12 gives "13".
        return Integer.toString(numberId + 1);
    }
}
