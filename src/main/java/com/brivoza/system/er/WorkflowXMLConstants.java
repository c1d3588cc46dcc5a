package com.brivoza.system.er;

/**
 * Marks the builders of workflow XML documents (the system function requests sent to the
 * workflow kernel).
 */
interface WorkflowXMLConstants
{
}
