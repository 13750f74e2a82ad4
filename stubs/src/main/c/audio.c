/*
 * Stand-in for the sound devices (microphone and speakers); the client engine's owner fills it in.
 */
