/*
 * Manages a fixed pool of reusable render resources, each an image texture or a loaded M3G model
 * held in the untyped parts array. For textures parts holds the Texture2D, an optional byte array
 * and the Image2D; for models, the root node and its first mesh. Callers run initPool once,
 * acquire entries, fill them through a loader or copyFrom, render them through Engine2.renderer,
 * and free all entries with releaseAll.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.World;

public final class SpriteTexture {
    private static SpriteTexture[] pool;
    /**
     * Index just past the last entry handed out, where the next search starts.
     */
    private static int poolCursor;
    public Object[] parts;
    public int width;
    private int height;
    private boolean inUse = false;

    public static final void initPool(int count) {
        pool = new SpriteTexture[132];

        for(int i = 0; i < pool.length; ++i) {
            pool[i] = new SpriteTexture();
        }

        poolCursor = 0;
    }

    // Returns the next free pool entry, searching from the cursor and wrapping around.
    public static final SpriteTexture acquire(boolean force) {
        for(int i = poolCursor; i < pool.length; ++i) {
            if(!pool[i].inUse) {
                pool[i].inUse = true;
                poolCursor = i + 1;
                return pool[i];
            }
        }

        // Then wraps to the entries before the cursor; null means every entry is in use.
        for(int j = 0; j < poolCursor; ++j) {
            if(!pool[j].inUse) {
                pool[j].inUse = true;
                poolCursor = j + 1;
                return pool[j];
            }
        }

        return null;
    }

    public static void releaseAll() {
        for(int i = 0; i < pool.length; ++i) {
            SpriteTexture sprite;
            if((sprite = pool[i]).parts != null) {
                for(int j = 0; j < sprite.parts.length; ++j) {
                    sprite.parts[j] = null;
                }

                sprite.parts = null;
            }

            sprite.inUse = false;
        }

        poolCursor = 0;
    }

    public final void setTextureData(int resId, byte[] data, int flags, boolean alpha) {
        // initTexture replaces parts with a new array, so the data copy must come after this call
        // or it would be lost.
        this.loadImageResource(resId, flags, alpha);
        this.parts[1] = new byte[data.length];
        System.arraycopy(data, 0, this.parts[1], 0, data.length);
    }

    private void initTexture(Image2D image, int flags) {
        this.parts = new Object[3];
        this.parts[2] = image;
        this.width = ((Image2D)this.parts[2]).getWidth();
        this.height = ((Image2D)this.parts[2]).getHeight();
        Texture2D texture = new Texture2D((Image2D)this.parts[2]);
        this.parts[0] = texture;
        // 1 leaves blending alone in setTextureFlags, so the function picked below stands; 513
        // sets FUNC_REPLACE there.
        int textureFlags = 1;
        // The first matching flag bit wins: 1 gives FUNC_REPLACE, 4 FUNC_ADD, 8 FUNC_BLEND, 16
        // FUNC_MODULATE, 2 FUNC_DECAL.
        if((flags & 1) != 0) {
            texture.setBlending(228);
        } else if((flags & 4) != 0) {
            texture.setBlending(224);
        } else if((flags & 8) != 0) {
            texture.setBlending(225);
        } else if((flags & 16) != 0) {
            texture.setBlending(227);
        } else if((flags & 2) != 0) {
            texture.setBlending(226);
        } else if((flags & 32) != 0) {
            textureFlags = 513;
        }

        setTextureFlags(texture, textureFlags);
        texture.setWrapping(241, 241);
    }

    public final void setTexture(Image2D image, byte[] data, int flags) {
        this.initTexture(image, flags);
        this.parts[1] = new byte[data.length];
        System.arraycopy(data, 0, this.parts[1], 0, data.length);
    }

    public final void setImage(Image image, int flags, boolean alpha) {
        // Format 100 is RGBA and 99 RGB, so alpha chooses whether the image keeps transparency.
        this.initTexture(new Image2D(alpha?100:99, image), flags);
    }

    public final void loadImageResource(int resId, int flags, boolean alpha) {
        byte[] data = Engine2.loadBytes(resId);
        this.initTexture(new Image2D(alpha?100:99, Image.createImage(data, 0, data.length)), flags);
    }

    // Builds signed byte texture coordinates for each w x h cell of the texture.
    public final void buildUvs(int w, int h) {
        int cols = this.width / w;
        int cells;
        // Eight bytes per cell, a u,v pair for each of four corners.
        int size = (cells = cols * (this.height / h)) << 1 << 2;
        this.parts[1] = new byte[size];
        byte[] data = (byte[])this.parts[1];
        // Cell size in 256ths of the texture: a 32-pixel cell of a 128-pixel texture gives 64.
        int scaleX = (w << 8) / this.width;
        int scaleY = (h << 8) / this.height;
        int pos = 0;

        for(int cell = 0; cell < cells; ++cell) {
            // Subtracting 128 moves coordinates into the signed byte range: with 32-pixel cells in
            // a 128 by 128 texture, cell 5 gets u0 and v0 of -64, u1 and v1 of -1.
            byte u0 = (byte)(cell % cols * scaleX - 128);
            byte v0 = (byte)(cell / cols * scaleY - 128);
            byte u1 = (byte)(u0 + scaleX - 1);
            byte v1 = (byte)(v0 + scaleY - 1);
            data[pos++] = u0;
            data[pos++] = v0;
            data[pos++] = u0;
            data[pos++] = v1;
            data[pos++] = u1;
            data[pos++] = v0;
            data[pos++] = u1;
            data[pos++] = v1;
        }

    }

    public final void loadModel(String path, int flags, int extra) throws IOException {
        this.parts = new Object[2];
        // Only the first object returned by the loader is used, and the first mesh found
        // depth-first below it.
        this.parts[0] = Loader.load(path)[0];
        this.parts[1] = findMesh((Node)this.parts[0], 0);
        Appearance appearance = ((Mesh)this.parts[1]).getAppearance(0);
        Texture2D texture;
        // When the mesh is textured and its compositing mode has no positive alpha threshold,
        // flags 9 set base-level and nearest filtering without touching blending.
        if((texture = appearance.getTexture(0)) != null && appearance.getCompositingMode() != null && !(appearance.getCompositingMode().getAlphaThreshold() > 0.0F)) {
            setTextureFlags(texture, 9);
        }

        this.width = 1;
    }

    public final void copyFrom(SpriteTexture source, int flags) {
        this.parts = new Object[source.parts.length];
        int i;
        if(source.parts[0] instanceof Texture2D) {
            // A texture entry gets its own Texture2D, while the byte array and Image2D are shared
            // with the source by reference.
            this.parts[0] = ((Texture2D)source.parts[0]).duplicate();

            for(i = 1; i < this.parts.length; ++i) {
                this.parts[i] = source.parts[i];
            }

        } else if(source.parts[0] instanceof Mesh) {
            this.parts[0] = ((Mesh)source.parts[0]).duplicate();

            for(i = 1; i < this.parts.length; ++i) {
                this.parts[i] = source.parts[i];
            }

        } else if(source.parts[0] instanceof Group) {
            // For a group every part is duplicated, so each part of the source must be a Node.
            for(i = 0; i < this.parts.length; ++i) {
                this.parts[i] = ((Node)source.parts[i]).duplicate();
            }
        }

    }

    public static final void applyAlphaMode(Object target, int flags, int mode) {
        Mesh mesh = (Mesh)target;
        // A null target is skipped; otherwise the mesh's first appearance gets the one shared
        // RenderStates.alphaCompositing object.
        if(mesh != null) {
            Appearance appearance;
            (appearance = mesh.getAppearance(0)).setCompositingMode(RenderStates.alphaCompositing);
        }

    }

    private static void setTextureFlags(Texture2D texture, int flags) {
        // Bit 512 selects FUNC_REPLACE and bit 256 FUNC_MODULATE; with neither, the current
        // blending is kept.
        if((flags & 512) != 0) {
            texture.setBlending(228);
        } else if((flags & 256) != 0) {
            texture.setBlending(227);
        }

        // Defaults are FILTER_BASE_LEVEL between mipmap levels and FILTER_NEAREST within one; bit
        // 2 or 4 picks nearest or linear level filtering, bit 16 linear image filtering.
        int levelFilter = 208;
        int imageFilter = 210;
        if((flags & 2) != 0) {
            levelFilter = 210;
        } else if((flags & 4) != 0) {
            levelFilter = 209;
        }

        if((flags & 16) != 0) {
            imageFilter = 209;
        }

        texture.setFiltering(levelFilter, imageFilter);
    }

    public final Object findNode(int index) {
        return ((Node)this.parts[0]).find(index);
    }

    public static final void renderSprite(SpriteTexture sprite) {
        Engine2.renderer.render((Node)sprite.parts[0], null);
    }

    public static final void renderSpriteWith(SpriteTexture sprite, Transformer transformer) {
        Engine2.renderer.render((Node)sprite.parts[0], transformer.transform);
    }

    // Depth-first search for the index-th mesh below the node.
    private static Mesh findMesh(Node node, int index) {
        if(node == null) {
            return null;
        } else {
            if(node instanceof Mesh) {
                if(index == 0) {
                    return (Mesh)node;
                }

                // A mesh that is not the wanted one uses up one index before its children are
                // searched.
                --index;
            }

            if(node instanceof World || node instanceof Group) {
                Group group = (Group)node;

                for(int i = 0; i < group.getChildCount(); ++i) {
                    Node child;
                    Mesh mesh;
                    if((mesh = findMesh(child = group.getChild(i), index)) != null) {
                        return mesh;
                    }

                    // index is passed by value, so a mesh child's count is repeated here: with
                    // mesh children A and B and index 1, B is returned.
                    if(child instanceof Mesh) {
                        --index;
                    }
                }
            }

            return null;
        }
    }

    public final boolean isTexture() {
        return this.parts[0] instanceof Texture2D;
    }
}
