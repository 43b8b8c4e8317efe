// Stand-in for renderpearl's CompareOp (depth test; the host uses reverse Z).
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp { ALWAYS, GREATER_THAN, GREATER_THAN_OR_EQUAL }
