package com.cyrizo.commons.library.utils.jbool_expressions;

/**
 * An internal class holding seeds. <p>
 *     Seeds are prime numbers used to ensure hashcode value unique-ness</p>
 */
class Seeds {
  /**
   * AND Operator seed
   */
  protected static final int AND_SEED = 1483;
  /**
   * OR Operator seed
   */
  protected static final int OR_SEED = 1487;
}
