/*
 * Adapter over a private copy of a list of Machine, replaced wholesale by setMachines. Binding
 * builds the title from kind, id and optionally group, then picks status text and indicator colour
 * by status type. A running machine with a timer and seconds left shows minutes instead. The owner
 * mark is shown from getActiveState(account). The three public fields are read at bind time, so a
 * change takes effect only when rows are next bound.
 */
package com.solrelia.laundrycat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solrelia.laundrycat.R;
import com.solrelia.laundrycat.model.Machine;

import java.util.ArrayList;
import java.util.List;

/**
 * Machine rows: kind and number (plus group when showMachineGroup), status with the time left,
 * and a "Yours" mark while account's cycle on it is paid or running. Status -1 rows are
 * placeholders.
 */
public class UsageAdapter extends RecyclerView.Adapter<UsageAdapter.MachineViewHolder>
{
    private static final String LOG_TAG = UsageAdapter.class.getSimpleName();

    /**
     * Changes only the text for statuses outside the switch: "recorded" when true, "updating" when
     * false.
     */
    public boolean offlineMachines = false;
    public boolean showMachineGroup = false;
    /**
     * Passed as is, null included, to getActiveState for every row.
     */
    public String account;

    private final Context context;
    private List<Machine> machines = new ArrayList<>();

    /**
     * Looks up the four views once per inflated row; RecyclerView then reuses the holder across
     * binds.
     */
    static class MachineViewHolder extends RecyclerView.ViewHolder
    {
        final View stateIndicator;
        final TextView title;
        final TextView state;
        final View owner;

        MachineViewHolder(View itemView)
        {
            super(itemView);

            stateIndicator = itemView.findViewById(R.id.machine_state_indicator);
            title = itemView.findViewById(R.id.machine_title);
            state = itemView.findViewById(R.id.machine_state);
            owner = itemView.findViewById(R.id.machine_owner);
        }
    }

    public UsageAdapter(Context context)
    {
        this.context = context;
    }

    public void setMachines(List<Machine> machines)
    {
        // Copied, so later changes to the caller's list don't reach the adapter until setMachines
        // is called again. Every row is then redrawn.
        this.machines = new ArrayList<>(machines);
        notifyDataSetChanged();
    }

    @Override
    public MachineViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new MachineViewHolder(LayoutInflater.from(context).inflate(R.layout.usage_machine_row, parent, false));
    }

    @Override
    public void onBindViewHolder(MachineViewHolder holder, int position)
    {
        Machine machine = machines.get(position);
        // Kind falls back to "other" for anything that is neither washer nor dryer. The colour
        // falls back to disabled for any status the switch doesn't list.
        int kind = R.string.machine_kind_other;
        int stateText;
        int stateColor = R.color.disabled;

        if(machine.getKind() == Machine.Kind.WASHER)
            kind = R.string.machine_kind_washer;
        else if(machine.getKind() == Machine.Kind.DRYER)
            kind = R.string.machine_kind_dryer;

        // The kind string, a space, then the machine id; with a group shown, a dot separator and
        // the formatted group follow.
        String title = context.getString(kind) + " " + machine.getMachineId();

        if(showMachineGroup && machine.getGroup() != null)
            title += " · " + String.format(context.getString(R.string.machine_group_), machine.getGroup());

        holder.title.setText(title);

        switch(machine.getMachineStatusType())
        {
            case AVAILABLE:
                stateText = R.string.machine_state_available;
                stateColor = R.color.medGreen;
                break;
            case RUNNING:
                stateText = R.string.machine_state_running;
                stateColor = R.color.blue;
                break;
            case FINISHED:
                stateText = R.string.machine_state_finished;
                stateColor = R.color.navBlue;
                break;
            case PAYMENT_MADE:
                stateText = R.string.machine_state_paid;
                stateColor = R.color.minorButtonColorFocused;
                break;
            case OUT_OF_ORDER:
                stateText = R.string.machine_state_out_of_order;
                stateColor = R.color.red;
                break;
            // Any other status type lands here, including the placeholder rows, and keeps the
            // disabled colour.
            default:
                // Machines of offline locations are never tracked, so the tap record is all there is.
                stateText = offlineMachines ? R.string.machine_state_recorded : R.string.machine_state_updating;
        }

        // Comparing stateText means only the RUNNING branch qualifies. A running machine with its
        // timer on and, for example, 300 seconds left shows the minutes-left text. At 0 seconds,
        // or with the timer off, it shows plain "running".
        if(stateText == R.string.machine_state_running && machine.getShowTimer() && machine.getRemainingSeconds() > 0)
            holder.state.setText(String.format(context.getString(R.string.machine_state_running_min_left), Integer.toString(machine.getRemainingMinutes())));
        else
            holder.state.setText(stateText);

        holder.stateIndicator.setBackgroundColor(ContextCompat.getColor(context, stateColor));
        Machine.ActiveState activeState = machine.getActiveState(account);
        // Visibility is set both ways on every bind, because a recycled holder would otherwise
        // keep the mark from its previous machine. The mark shows only for ACTIVE and
        // PAYMENT_MADE.
        holder.owner.setVisibility((activeState == Machine.ActiveState.ACTIVE || activeState == Machine.ActiveState.PAYMENT_MADE) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount()
    {
        return machines.size();
    }
}
