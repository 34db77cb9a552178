/*
 * Checks how JavaInterfaceParser turns a page's prompt() message (app, object, func, args) into a
 * call, and that it returns null for messages it does not accept.
 */
package com.obnotix.js_interface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JavaInterfaceParserTest {
    @Test
    public void parsesAPageCallWithStringAndArrayArguments() {
        // A plain string argument becomes param with isArray false. A nested string array becomes
        // params with isArray true, keeping its element order.
        JavaInterfaceParser.JInterfaceInvoke call = JavaInterfaceParser.parser(
                "{\"app\":\"PHPWIND\",\"object\":\"wind\",\"func\":\"openNewActivity\",\"args\":[\"thread\",[\"12\",\"3\"]]}");
        assertEquals("wind", call.className);
        assertEquals("openNewActivity", call.functionName);
        assertEquals(2, call.args.size());
        assertFalse(call.args.get(0).isArray);
        assertEquals("thread", call.args.get(0).param);
        assertTrue(call.args.get(1).isArray);
        assertArrayEquals(new String[] {"12", "3"}, call.args.get(1).params);
    }

    @Test
    public void refusesAMessageThatIsNotTheAppsOrNotJson() {
        // A wrong app value, a message lacking object and args, and non-JSON text must each yield
        // null rather than an exception.
        assertNull(JavaInterfaceParser.parser("{\"app\":\"OTHER\",\"object\":\"\",\"func\":\"f\",\"args\":[]}"));
        assertNull(JavaInterfaceParser.parser("{\"app\":\"PHPWIND\",\"func\":\"f\"}"));
        assertNull(JavaInterfaceParser.parser("What is your name?"));
    }
}
