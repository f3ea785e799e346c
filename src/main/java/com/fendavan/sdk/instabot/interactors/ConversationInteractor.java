package com.fendavan.sdk.instabot.interactors;

import android.support.v4.util.LongSparseArray;

import com.fendavan.sdk.instabot.Instabot;
import com.fendavan.sdk.instabot.InstabotResponse.Data;
import com.fendavan.sdk.instabot.InstabotResponse.Data.ConversationTree;
import com.fendavan.sdk.instabot.InstabotResponse.Data.ConversationTree.Action;
import com.fendavan.sdk.instabot.entities.Conversation;
import com.fendavan.sdk.json.Json;

/**
 * Interactor for current running bot, that is pick up current response tree and works with it
 * through conversation presented entity model.
 */
public class ConversationInteractor {

    private LongSparseArray<ConversationTree> conversationNodes;
    private ConversationTree currentTree;

    public ConversationInteractor(long instabotId) {
        conversationNodes = new LongSparseArray<>();

        Data data = Instabot.instabots.get(instabotId);
        if (data != null) {
            // The count is raised on the entry held in Instabot.instabots, before the JSON round
            // trip. The tree used below comes from the round-tripped object.
            data.sentCount++;
            data = Json.parse(Json.serialize(data), Data.class);
        }

        // data is null when the id is absent from Instabot.instabots, and it is passed on as is.
        Conversation conv = new Conversation(data);
        grabConversationNodes(conv.conversationTree);
        setCurrentTree(conv.conversationTree);
    }

    public ConversationInteractor(String instabotId) {
        // Long.parseLong throws NumberFormatException for a non-numeric id.
        this(Long.parseLong(instabotId));
    }

    public ConversationTree getCurrentTree() {
        return this.currentTree;
    }

    public void setCurrentTree(ConversationTree currentTree) {
        this.currentTree = currentTree;
    }

    /**
     * Make tree flat and store all data in memory
     * @param  tree   root tree node
     */
    void grabConversationNodes(ConversationTree tree) {
        // A null node ends the recursion.
        if (tree == null) return;

        // Every node reached is stored under its objectId, including nodes without actions.
        conversationNodes.put(tree.objectId, tree);
        if (tree.actions == null) return;
        for (Action act : tree.actions) {

            // Only children with their own actions are stored separately and replaced. Children
            // whose actions are null stay embedded in the action.
            if (act.childNode != null && act.childNode.actions != null) {
                grabConversationNodes(act.childNode);

                // remove child node data from answer. Save only child Id
                long id = act.childNode.objectId;
                // This must follow the recursion, so the full child is stored before the action's
                // reference becomes a stub holding only objectId. The full node is then reached
                // through getTree.
                act.childNode = new ConversationTree();
                act.childNode.objectId = id;
            }

        }
    }

    /**
     * Get tree node by ID
     *
     * @param objectId   tree node ID
     * @return    tree node with required ID
     */
    public ConversationTree getTree(long objectId) {
        return conversationNodes.get(objectId);
    }

}
