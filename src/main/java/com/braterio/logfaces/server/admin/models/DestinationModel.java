package com.braterio.logfaces.server.admin.models;

import com.braterio.logfaces.server.core.Destination;
import com.braterio.logfaces.server.core.DestinationType;

/**
 * A trigger's destination as the trigger page lists it: its type, whether the trigger has it set,
 * and whether its settings make it usable.
 */
public class DestinationModel
{
    private String type;
    private boolean defined;
    private boolean valid;

    /**
     * A destination the trigger has.
     */
    public DestinationModel(Destination destination)
    {
        this.type = destination.getType().name();
        this.defined = true;
        this.valid = destination.isValid();
    }

    /**
     * A destination type the trigger does not have yet.
     */
    public DestinationModel(DestinationType type)
    {
        this.type = type.name();
    }

    public String getType()
    {
        return type;
    }

    public boolean isDefined()
    {
        return defined;
    }

    public boolean isValid()
    {
        return valid;
    }
}
