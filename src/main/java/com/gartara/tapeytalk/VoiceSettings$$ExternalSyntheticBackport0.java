package com.gartara.tapeytalk;

public final class VoiceSettings$$ExternalSyntheticBackport0 {}
