package com.brivoza.base.spec;

import java.util.ArrayList;
import java.util.List;

/**
 * Works out which specs go when a spec is deleted: the spec itself and the specs stored under its
 * name that only exist for it, the event rules of an application and the trigger data structure
 * of a table.
 */
public class SpecDependency
{
    /**
     * Returns the references in the order they must be deleted: each given reference followed by
     * its dependents.
     */
    public List getDeleteDependency(List specReferences)
    {
        // The capacity covers the worst case, where every reference has one dependent.
        List result = new ArrayList(specReferences.size() * 2);
        for (int i = 0; i < specReferences.size(); i++)
        {
            SpecReference ref = (SpecReference) specReferences.get(i);
            // Duplicate references in the input are not removed.
            result.add(ref);
            // Types are compared with ==, since each SpecType exists only once.
            if (ref.getType() == SpecType.APPLICATION)
            {
                // Event rules are stored under the application's own name.
                result.add(new SpecReference(ref.getName(), SpecType.ER));
            }
            else if (ref.getType() == SpecType.TABLE)
            {
                result.add(new SpecReference(ref.getName(), SpecType.TABLE_DSTR));
            }
        }
        return result;
    }
}
