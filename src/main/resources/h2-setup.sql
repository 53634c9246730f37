-- Setup of the H2 stand-in for the Oracle server: Oracle built-ins that H2 lacks and the DAOs' SQL calls.
CREATE ALIAS TO_NUMBER FOR "java.lang.Long.valueOf(java.lang.String)";
