/*
 * Adapts the codec handler to Speex: the decoder side sets encodedSize to the byte length of one
 * Speex frame at the chosen quality, read from the narrowband and sub-band encoder size tables.
 * The encoder side keeps the base PCM sizes and only records the quality. So encodedSize holds
 * whichever value the last encoder or decoder update wrote.
 */
package com.lorvidex.vcom.library.audio;

import com.lorvidex.vcom.library.types.LorlelioDefines;

import org.xiph.speex.NbEncoder;
import org.xiph.speex.SbEncoder;

    public class SpeexHandler extends CodecHandler {
        /**
         * Index into the Speex quality maps; it must lie within those arrays, or the table lookups
         * throw.
         */
        private int quality;

        public SpeexHandler(LorlelioDefines.AudioCodec codec, short bandHz, int quality, FrameSizeInMs ms) {
            // The super constructor already calls the overridden updateSettings while quality is
            // still 0, so the calls below redo the sizes.
            super(codec, bandHz, ms);
            this.quality = 8;
            // The encoder call stores quality before the decoder call reads it, so this order
            // decides which quality the frame size uses.
            updateSettings(bandHz, quality, true);
            updateSettings(bandHz, quality, false);
        }

        /**
         * Both calls end in the encoder branch, so afterwards encodedSize is the PCM byte count
         * and not a Speex frame size.
         */
        public void updateEncoderSettings(short bandHz, int quality) {
            super.updateEncoderSettings(bandHz);
            updateSettings(bandHz, quality, true);
        }
        
        @Override
        protected void updateSettings(short bandHz, boolean isEncoder) {
            super.updateSettings(bandHz, isEncoder);
            if (!isEncoder) {
                // Wider bands stack layers: 16000 Hz adds wideband bits to the narrowband bits,
                // and 32000 Hz adds an ultra-wideband layer too; all are summed in bits.
                switch (bandHz) {
                case 8000:
                    encodedSize = NbEncoder.NB_FRAME_SIZE[NbEncoder.NB_QUALITY_MAP[quality]];
                    break;
                case 16000:
                    encodedSize = SbEncoder.NB_FRAME_SIZE[SbEncoder.NB_QUALITY_MAP[quality]];
                    encodedSize += SbEncoder.SB_FRAME_SIZE[SbEncoder.WB_QUALITY_MAP[quality]];
                    break;
                case 32000:
                    encodedSize = SbEncoder.NB_FRAME_SIZE[SbEncoder.NB_QUALITY_MAP[quality]];
                    encodedSize += SbEncoder.SB_FRAME_SIZE[SbEncoder.WB_QUALITY_MAP[quality]];
                    encodedSize += SbEncoder.SB_FRAME_SIZE[SbEncoder.UWB_QUALITY_MAP[quality]];
                    break;
                }
                // Rounds up to whole bytes: a 300-bit total gives (300 + 7) >> 3 = 38 bytes.
                encodedSize = (encodedSize + 7) >> 3; // convert bits to bytes
            }
        }

        /**
         * On the decoder side the quality argument is ignored and the field from an earlier
         * encoder call is used, so the size computed here matches the one the override produced.
         */
        private void updateSettings(short bandHz, int quality, boolean isEncoder) {
            updateSettings(bandHz, isEncoder);

            if (isEncoder) {
                this.quality = quality;
            } else {
                switch (bandHz) {
                case 8000:
                    encodedSize = NbEncoder.NB_FRAME_SIZE[NbEncoder.NB_QUALITY_MAP[this.quality]];
                    break;
                case 16000:
                    encodedSize = SbEncoder.NB_FRAME_SIZE[SbEncoder.NB_QUALITY_MAP[this.quality]];
                    encodedSize += SbEncoder.SB_FRAME_SIZE[SbEncoder.WB_QUALITY_MAP[this.quality]];
                    break;
                case 32000:
                    encodedSize = SbEncoder.NB_FRAME_SIZE[SbEncoder.NB_QUALITY_MAP[this.quality]];
                    encodedSize += SbEncoder.SB_FRAME_SIZE[SbEncoder.WB_QUALITY_MAP[this.quality]];
                    encodedSize += SbEncoder.SB_FRAME_SIZE[SbEncoder.UWB_QUALITY_MAP[this.quality]];
                    break;
                }
                encodedSize = (encodedSize + 7) >> 3; // convert bits to bytes
            }
        }
    }
