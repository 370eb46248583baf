// Stand-in for NeoForge's common setup event: work enqueued here runs once setup is over.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {

    private final List<Runnable> travail = new ArrayList<>();
    private final List<CompletableFuture<Void>> promesses = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable r) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        travail.add(r);
        promesses.add(f);
        return f;
    }

    /** Run by the loader after the event: the enqueued work, in order. */
    public void runEnqueuedWork() {
        for (int i = 0; i < travail.size(); i++) {
            travail.get(i).run();
            promesses.get(i).complete(null);
        }
    }
}
