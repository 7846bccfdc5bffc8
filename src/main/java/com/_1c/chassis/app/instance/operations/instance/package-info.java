/**
 * Makes method parameters in this package non-null by default.
 */
@ParametersAreNonnullByDefault
package com._1c.chassis.app.instance.operations.instance;

import com.e1c.annotations.ParametersAreNonnullByDefault;
