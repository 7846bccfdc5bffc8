/**
 * Declares method parameters in this package non-null by default.
 */
@ParametersAreNonnullByDefault
package com._1c.chassis.app.instance.operations.os.user;

import com.e1c.annotations.ParametersAreNonnullByDefault;
