package com.torneren.tdp.designer.core.release;

import java.util.UUID;

/** A swap-group identity: the key is scoped per table, never across the pack. */
record Group(UUID tableId, String name) {}
