/*
 * Runs a one-statement named event rules function through EventRulesService, with an in-memory
 * spec map that knows only the NER spec N5500001. The service must report that only that function
 * exists and, when executing it, assign "done" to the target object without errors.
 */
package com.brivoza.system.er;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivoza.base.spec.SpecMap;
import com.brivoza.base.spec.SpecReference;
import com.brivoza.base.spec.SpecType;
import com.brivoza.system.er.erobjects.ERObject;
import com.brivoza.system.er.erobjects.LIERObject;
import com.brivoza.system.kernel.CallObjectRequest;
import com.brivoza.system.kernel.CallObjectResponse;

import org.junit.jupiter.api.Test;

/**
 * Business logic written as named event rules, run in this JVM: the NER spec of the function is
 * read from the spec map and its statements run.
 */
class EventRulesServiceTest
{
    @Test
    void namedEventRulesOfAFunctionAreRun() throws Exception
    {
        // The target the rule writes to; its value is read after execution to show the statement
        // ran.
        ERObject target = new ERObject("1", 2);
        StatementBlock rules = new StatementBlock();
        // A single assignment of the literal "done" to the target.
        rules.addStatement(new AssignmentStatement(1, target, new LIERObject("2", 2, null, "done")));
        final NERModel ner = new NERModel("N5500001", rules);
        // getSpec returns the same model for any reference, so only doesSpecExist decides which
        // functions exist.
        SpecMap specMap = new SpecMap()
        {
            public Object getSpec(SpecReference ref)
            {
                return ner;
            }

            public boolean doesSpecExist(SpecReference ref)
            {
                return ref.getType() == SpecType.NER && ref.getName().equals("N5500001");
            }
        };
        EventRulesService service = EventRulesService.getInstance();
        assertTrue(service.doesObjectExist("N5500001", "N5500001", specMap, null));
        // B5500002 is not an NER spec known to the map, so the service must report it missing.
        assertFalse(service.doesObjectExist("B5500002", "B5500002", specMap, null));

        CallObjectResponse response = service.execute(
            new CallObjectRequest("N5500001", "N5500001", null, null, null, null, specMap, null, 0));
        assertEquals("done", target.getValue(null, 0));
        // An empty error list shows the function ran without errors.
        assertEquals(0, response.getErrorList().length());
    }
}
