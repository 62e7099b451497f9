package com.solrelia.laundrycat.model;

import com.solrelia.laundrycat.utility.Numbers;

import java.util.Map;

/**
 * Extra time a reader offers after a payment: followUpTime minutes for followUpCost cents per
 * unit; multiplier is the number of units picked. Missing keys read as 0 (multiplier 1).
 */
public class FollowUpOption {
    public int numberId;
    public int readerType;
    public int multiplier;
    public int followUpOptionType;
    public int followUpCost;
    public int followUpTime;

    public FollowUpOption(Map<String, Integer> values) {
        numberId = values.getOrDefault("numberId", 0);
        readerType = values.getOrDefault("readerType", 0);
        multiplier = values.getOrDefault("multiplier", 1);
        followUpOptionType = values.getOrDefault("followUpOptionType", 0);
        followUpCost = values.getOrDefault("followUpCost", 0);
        followUpTime = values.getOrDefault("followUpTime", 0);
    }

    public String formattedNumberId() {
        return Integer.toString(numberId);
    }

    public int followUpTimeResult() {
        return followUpTime * multiplier;
    }

    public String followUpCostResultFormatted() {
        return followUpCostMultipleFormatted(multiplier);
    }

    public String followUpCostMultipleFormatted(int multiple) {
        return Numbers.currency(multiple * followUpCost / 100.00);
    }
}
