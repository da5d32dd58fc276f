/* placeholder until the native engine stand-in lands */
