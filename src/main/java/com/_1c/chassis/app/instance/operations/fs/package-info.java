/**
 * Parameters in the file-permissions package default to non-null unless marked Nullable.
 */
@ParametersAreNonnullByDefault
package com._1c.chassis.app.instance.operations.fs;

import com.e1c.annotations.ParametersAreNonnullByDefault;
